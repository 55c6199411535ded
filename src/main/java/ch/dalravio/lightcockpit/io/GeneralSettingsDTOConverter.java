/*
 * An XStream converter that writes a GeneralSettingsDTO as eight named child elements and rebuilds
 * it from them. The five text fields are written as-is. The three flags go out as "true" or
 * "false" text and are parsed back with Boolean.valueOf. canConvert limits the converter to
 * exactly this DTO class, and the project file handler registers it for both export and import.
 */
package ch.dalravio.lightcockpit.io;

import ch.dalravio.lightcockpit.io.dto.GeneralSettingsDTO;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * Converter class, which takes over taking apart the GeneralSettingsDTO to 
 * save individual properties into XML.
 */

public class GeneralSettingsDTOConverter implements Converter {

    @Override
    public void marshal(Object o, HierarchicalStreamWriter writer, MarshallingContext mc) {
        // XStream only hands this converter objects whose class passed canConvert, so the cast
        // matches.
        GeneralSettingsDTO settings  = (GeneralSettingsDTO) o;
        
        writer.startNode("deviceName");        
        writer.setValue(settings.deviceName);
        writer.endNode();
        
        writer.startNode("controlMode");        
        writer.setValue(settings.controlMode);
        writer.endNode();
        
        writer.startNode("uvaLevel");        
        writer.setValue(settings.uvaLevel);
        writer.endNode();
        
        writer.startNode("uvaChannel");        
        writer.setValue(settings.uvaChannel);
        writer.endNode();
        
        writer.startNode("standbyTimeout");        
        writer.setValue(settings.standbyTimeout);
        writer.endNode();
        
        writer.startNode("uvaEnabled");        
        // The flags are written as text so that unmarshal can parse them back with
        // Boolean.valueOf.
        writer.setValue(String.valueOf(settings.uvaEnabled));
        writer.endNode();
        
        writer.startNode("nightOperationEnabled");        
        writer.setValue(String.valueOf(settings.nightOperationEnabled));
        writer.endNode();
        
        writer.startNode("standbyTimeoutEnabled");        
        writer.setValue(String.valueOf(settings.standbyTimeoutEnabled));
        writer.endNode();
        
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext uc) {
        GeneralSettingsDTO settings  = new GeneralSettingsDTO();
        
        // Children are matched by name, so their order in the XML does not matter. Missing
        // elements leave the new DTO's field at its default, and unknown names fall through the
        // switch untouched.
        while (reader.hasMoreChildren()) {
            // Each moveDown must be paired with the moveUp below. That returns the reader to the
            // parent, so hasMoreChildren checks the next sibling and not the child's own content.
            reader.moveDown();   
            
            switch (reader.getNodeName()) {
                case "deviceName":
                    settings.deviceName = reader.getValue();
                break;
                case "controlMode":
                    settings.controlMode = reader.getValue();
                break;
                case "uvaLevel":
                    settings.uvaLevel = reader.getValue();
                break;
                case "uvaChannel":
                    settings.uvaChannel = reader.getValue();
                break;
                case "standbyTimeout":
                    settings.standbyTimeout = reader.getValue();
                break;
                case "uvaEnabled":
                    // Boolean.valueOf yields true only for "true" in any letter case; any other
                    // text, such as "yes" or "1", becomes false.
                    settings.uvaEnabled = Boolean.valueOf(reader.getValue());
                break;
                case "nightOperationEnabled":
                    settings.nightOperationEnabled = Boolean.valueOf(reader.getValue());
                break;
                case "standbyTimeoutEnabled":
                    settings.standbyTimeoutEnabled = Boolean.valueOf(reader.getValue());
                break;
                
            }
            reader.moveUp();
        }
        
        return settings;
    }

    @Override
    public boolean canConvert(Class type) {
        // Uses exact class equality, so a subclass of GeneralSettingsDTO is not handled by this
        // converter.
        return (type.equals(GeneralSettingsDTO.class));
    }
    
}
