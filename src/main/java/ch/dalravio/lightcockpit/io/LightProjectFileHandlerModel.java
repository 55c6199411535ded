/*
 * Saves and loads a light project as XML through XStream. Export gathers the doughnut and SLC
 * settings lists from the LightConditionManager, the general settings DTO from the
 * GeneralSettingsModel, and the app's version digits into one LightProjectDTO, then writes it to
 * the file. Import reads a LightProjectDTO back, validates it, and only if it is valid applies it
 * to both models and activates the live preview. Outcomes are reported as text added to the
 * observable messages list instead of being thrown to the caller.
 */
package ch.dalravio.lightcockpit.io;

import ch.dalravio.lightcockpit.LightCockpitApp;
import ch.dalravio.lightcockpit.io.dto.DoughnutDTO;
import ch.dalravio.lightcockpit.io.dto.GeneralSettingsDTO;
import ch.dalravio.lightcockpit.io.dto.LightProjectDTO;
import ch.dalravio.lightcockpit.io.dto.SLCSettingsDTO;
import ch.dalravio.lightcockpit.io.validator.LightProjectDTOValidator;
import ch.dalravio.lightcockpit.ui.model.GeneralSettingsModel;
import ch.dalravio.lightcockpit.ui.model.LightConditionManager;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.xml.bind.ValidationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Main class, which controls the import and export of Light Projects to XML
 * files. DTOs are used for this.
 */

public class LightProjectFileHandlerModel {

    /**
     * Only read and written through its accessors; no method in this class checks it.
     */
    private final BooleanProperty fileHandlerLocked = new SimpleBooleanProperty();

    private GeneralSettingsModel generalSettings = null;
    private LightConditionManager lightConditionManager = null;

    private final ListProperty<String> messages = new SimpleListProperty<>();

    private static final Logger logger = LogManager.getLogger(LightProjectFileHandlerModel.class);



    public LightProjectFileHandlerModel(GeneralSettingsModel generalSettings, LightConditionManager lightConditionManager) {

        this.generalSettings = generalSettings;
        this.lightConditionManager = lightConditionManager;
        
        // The list must be in place before any export or import, because both add their results to
        // it.
        messages.set(FXCollections.observableArrayList());
    }

    public ObservableList getMessages() {
        return messages.get();
    }

    public void setMessages(ObservableList value) {
        messages.set(value);
    }

    public ListProperty messagesProperty() {
        return messages;
    }


    public void exportToXML(File file) {

        // Open the file for writing
        OutputStream os = null;
        try {
            // Export

            XStream xstream = new XStream();
            // Makes GeneralSettingsDTO go through the element-per-field converter instead of
            // XStream's default reflection output.
            xstream.registerConverter(new GeneralSettingsDTOConverter()); // Own Converter class for the DTO
            
            // The aliases make elements use short class names. The import side registers the same
            // four, which it needs in order to map those names back to classes.
            xstream.alias("DoughnutDTO", DoughnutDTO.class);
            xstream.alias("SLCSettingsDTO", SLCSettingsDTO.class);
            xstream.alias("GeneralSettingsDTO", GeneralSettingsDTO.class);
            xstream.alias("LightProjectDTO", LightProjectDTO.class);

            // Opening the stream creates or truncates the file. If it cannot be opened, a
            // FileNotFoundException skips straight to its handler.
            os = new FileOutputStream(file);

            List<DoughnutDTO> doughnutDTOs = lightConditionManager.getListOfDoughnutDTOs();
            List<SLCSettingsDTO> slcSettingsDTOs = lightConditionManager.getListOfSLCSettingDTOs();
            GeneralSettingsDTO gsDTO = generalSettings.getGeneralSettingsDTO();
            
            // Add Version number to the file
            int majorVersionDigit = LightCockpitApp.majorRevisionDigit;
            int minorVersionDigit = LightCockpitApp.minorRevisionDigit;
          
            // LightProjectDTO holds all light condition data, the general settings and the version
            LightProjectDTO lightProjectDTO = new LightProjectDTO();
            lightProjectDTO.doughnutDTOs = doughnutDTOs;
            lightProjectDTO.slcSettingsDTOs = slcSettingsDTOs;
            lightProjectDTO.generalSettingsDTO = gsDTO;
            lightProjectDTO.majorVersionDigit = majorVersionDigit;
            lightProjectDTO.minorVersionDigit = minorVersionDigit;

            // Use XStream to generate XML and write it to the file
            xstream.toXML(lightProjectDTO, os);

            // The finally block closes the stream again on every path. For a FileOutputStream a
            // second close has no effect, and it covers paths where an exception skipped this
            // close.
            os.flush();
            os.close();
            
            logger.debug("EXPORTING DONE");
            messages.get().add("Successfully saved Light Project");
            
        } catch (FileNotFoundException ex) {
            logger.error(ex.getMessage());
            messages.get().add(ex.getMessage());
            
        } catch (IOException | XStreamException ex) {
            logger.error(ex.getMessage());
            messages.get().add(ex.getMessage());
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException ex) {
                logger.error(ex.getMessage());
            }
        }
    }

    public void importLightProject(File file) {

        // Stays false when any caught exception occurs, so a broken file is never applied. If
        // validation returns false without throwing, no message is added at all.
        boolean isLightProjectValid = false;
        
        LightProjectDTO importedProject = null;
        try {
            importedProject = importFromXML(file);
            isLightProjectValid = validateLightProject(importedProject);
        } catch (ValidationException | XStreamException | ClassCastException e) {
            logger.error(e.getMessage());         
            messages.get().add("Error loading Light Project\n\n" + e.getMessage());
        }

        if (isLightProjectValid) {
            applyLightProject(importedProject);
            messages.get().add("Succesfully loaded Light Project");
        } 
    }

    public LightProjectDTO importFromXML(File file) {
        XStream xstream = new XStream();
        // Restricts which classes the XML may instantiate to XStream's default allowed types plus
        // anything under the io.dto package, including subpackages via "**". Other types make
        // fromXML throw an XStreamException.
        XStream.setupDefaultSecurity(xstream);
        xstream.allowTypesByWildcard(new String[] {"ch.dalravio.lightcockpit.io.dto.**"});
        xstream.registerConverter(new GeneralSettingsDTOConverter());

        xstream.alias("DoughnutDTO", DoughnutDTO.class);
        xstream.alias("SLCSettingsDTO", SLCSettingsDTO.class);
        xstream.alias("GeneralSettingsDTO", GeneralSettingsDTO.class);
        xstream.alias("LightProjectDTO", LightProjectDTO.class);

        // Do Import
        LightProjectDTO fromXML = (LightProjectDTO) xstream.fromXML(file);
        
        logger.debug("IMPORTING DONE");
        
        return fromXML;
    }

    public void applyLightProject(LightProjectDTO dto) {
        // Both lists are applied first and the general settings after them. The live preview then
        // starts on whichever condition is active once they are all in place.
        lightConditionManager.applyListOfDoughnutDTOs(dto.doughnutDTOs);
        lightConditionManager.applyListOfSLCSettingDTOs(dto.slcSettingsDTOs);
        generalSettings.applyGeneralSettingsDTO(dto.generalSettingsDTO);

        // Requires getActiveLightCondition to return a non-null condition after the lists have
        // been applied.
        lightConditionManager.getActiveLightCondition().activateLivePreview();
    }

    /**
     * Either the validator's constructor or isValid may throw ValidationException.
     * importLightProject catches that and reports it as a load error.
     */
    boolean validateLightProject(LightProjectDTO importedProject) throws ValidationException {
        LightProjectDTOValidator validator = new LightProjectDTOValidator(importedProject);

        boolean isValid = validator.isValid();

        return isValid;
    }

    public boolean isFileHandlerLocked() {
        return fileHandlerLocked.get();
    }

    public void setFileHandlerLocked(boolean value) {
        fileHandlerLocked.set(value);
    }

    public BooleanProperty fileHandlerLockedProperty() {
        return fileHandlerLocked;
    }

}
