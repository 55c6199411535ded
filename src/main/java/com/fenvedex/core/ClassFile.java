package com.fenvedex.core;

/**
 * Internal class file implementation.
 * Supports byte code generation on the fly.
 */
public final class ClassFile {

    /**
     * A directory where all dynamic class files would be stored.
     */
    public static String outputDir = System.getProperty("objectdb.code.output");
    static {
        // The system property takes precedence; the configured directory is used only when the
        // property is absent. It may still be null, and then dump writes nothing.
        if (outputDir == null) {
            outputDir = Config.load(null).outputDir;
        }
    }

    private byte[] bytes;

    private String className;
    private String superName;

    private ConstantPool pool;

    private int access;
    private int majorVersion;
    private int minorVersion;
    private int classIndex;
    private int superIndex;

    private ObjectList interfaces;
    private ObjectList fields;
    private ObjectList methods;
    private ObjectList attributes;
    StringHashMap methodIndex;

    /**
     * Creates a new empty class.
     *
     * @param className the name of this class, separated by '.'
     * @param superClassName the name of the super class,separated by '.'
     * @param flags the access flags
     */
    public ClassFile(String className, String superClassName, int flags) {
        this.className = StringUtil.toInternalName(className);
        // A null super class name falls back to java/lang/Object, so a generated class always gets
        // a super_class entry.
        this.superName = superClassName != null ? StringUtil.toInternalName(superClassName) : "java/lang/Object";
        this.majorVersion = 49; // Java 1.5
        this.access = flags & ~0x10; // clears ACC_FINAL
        pool = new ConstantPool(this);
        // The pool indexes of this class and its super class are kept so write can emit them
        // directly.
        classIndex = pool.addClass(this.className);
        superIndex = pool.addClass(this.superName);
        attributes = new ObjectList(4);
        interfaces = new ObjectList(4);
        fields = new ObjectList(16);
        methods = new ObjectList(32);
    }

    /**
     * Read class from an underlying byte stream.
     *
     * @param bytes the source byte stream
     */
    public ClassFile(byte[] bytes) {
        // The given array is kept and returned by getBytes. A class built with the other
        // constructor has null bytes.
        this.bytes = bytes;
        read(new ByteReader(bytes));
        this.className = pool.getClassName(classIndex);
        // A zero super index leaves superName null. In the class file format only java/lang/Object
        // has no super class.
        if (superIndex > 0) {
            this.superName = pool.getClassName(superIndex);
        }
    }

    /**
     * Returns the dotted name of the class.
     *
     * @return  the dotted name of the class
     */
    public String getDottedName() {
        return className.replace('/', '.');
    }

    /**
     * Returns the internal name of the class.
     *
     * @return  the internal name of the class
     */
    public String getInternalName() {
        return className;
    }

    /**
     * Returns the internal name of the super class.
     *
     * @return  the internal name of the super class
     */
    public String getSuperName() {
        return superName;
    }

    /**
     * Returns the constant pool.
     *
     * @return the constant pool
     */
    public ConstantPool getConstantPool() {
        return pool;
    }

    /**
     * Returns the underlying class bytes.
     *
     * @return  the underlying class bytes
     */
    public byte[] getBytes() {
        return bytes;
    }

    /**
     * Returns the class major version.
     *
     * @return  the class major version
     */
    public int getMajorVersion() {
        return majorVersion;
    }

    /**
     * Adds an interface. Duplicates are ignored.
     *
     * @param name the dotted interface name
     */
    public void addInterface(String name) {
        String iname = StringUtil.toInternalName(name);
        if (!interfaces.contains(iname)) {
            pool.addClass(iname);
            interfaces.addElement(iname);
        }
    }

    /**
     * Returns the list of all methods of this class.
     *
     * @return the list of all methods of this class
     */
    public ObjectList getMethods() {
        return methods;
    }

    /**
     * Find a method by key.
     *
     * @param name name
     * @param desc descriptor
     * @return the method or null when not found
     */
    public MethodInfo findMethod(String name, String desc) {
        // The name index is built on the first lookup only. After that, addMethod keeps it in step
        // with the method list. For example, 10 methods give an initial capacity of 21.
        if (methodIndex == null) {
            int size = methods.size();
            methodIndex = new StringHashMap((size << 1) + 1, 0.75f);
            for (int i = size; i-- > 0;) {
                MethodInfo method = (MethodInfo) methods.get(i);
                methodIndex.put(method.getKey(), method);
            }
        }
        // The lookup key is the name followed directly by the descriptor, so it must match the
        // form returned by MethodInfo.getKey.
        return (MethodInfo) methodIndex.get(name + desc);
    }

    /**
     * Adds a method.
     *
     * @param method the method
     */
    public void addMethod(MethodInfo method) {
        methods.add(method);
        // Before the first findMethod there is no index to update; it will be built later from the
        // full list.
        if (methodIndex != null) {
            methodIndex.put(method.getKey(), method);
        }
    }

    /**
     * Find a field by name.
     *
     * @param name the field name
     * @return the field or null when not found
     */
    public FieldInfo findField(String name) {
        // Fields are not indexed, so this is a linear scan over all fields.
        for (int i = fields.size(); i-- > 0;) {
            FieldInfo field = (FieldInfo) fields.get(i);
            if (name.equals(field.getName())) { // name is unique per class
                return field;
            }
        }
        return null;
    }

    /**
     * Adds a field.
     *
     * @param field the field
     */
    public void addField(FieldInfo field) {
        fields.add(field);
    }

    /**
     * Adds a special enhancer marker to the class.
     *
     * @return true when the marker was added, false when exists
     */
    public boolean addEnhancerMarker() {
        // Comparing pool indexes relies on addUtf8 giving back the index of an existing equal
        // entry. The marker attribute has an empty body; only its name matters.
        int markerIndex = pool.addUtf8("com.fenvedex.Enhancer");
        int size = attributes.size();
        for (int j = 0; j < size; j++) {
            AttributeInfo attr = (AttributeInfo) attributes.get(j);
            if (attr.nameIndex == markerIndex) {
                return false;
            }
        }
        attributes.add(new AttributeInfo(this, markerIndex, new byte[0]));
        return true;
    }

    /**
     * Writes this class file.
     *
     * @param output the target byte writer
     */
    public void write(ByteWriter output) {
        // The items are written in the order the class file format fixes: magic, minor and major
        // version, constant pool, access, this and super class, interfaces, fields, methods,
        // attributes. Reordering them yields an unreadable class.
        output.writeInt(0xCAFEBABE);
        output.writeShort(minorVersion);
        output.writeShort(majorVersion);
        pool.write(output);
        output.writeShort(access);
        output.writeShort(classIndex);
        output.writeShort(superIndex);
        int size = interfaces.size();
        output.writeShort(size);
        for (int i = 0; i < size; i++) {
            // Interfaces are stored as internal names, so their class indexes are looked up again
            // here. addInterface and read have already put each name into the pool.
            output.writeShort(pool.addClass((String) interfaces.get(i)));
        }
        size = fields.size();
        output.writeShort(size);
        for (int i = 0; i < size; i++) {
            ((FieldInfo) fields.get(i)).write(output);
        }
        size = methods.size();
        output.writeShort(size);
        for (int i = 0; i < size; i++) {
            ((MethodInfo) methods.get(i)).write(output);
        }
        size = attributes.size();
        output.writeShort(size);
        for (int i = 0; i < size; i++) {
            ((AttributeInfo) attributes.get(i)).write(output);
        }
    }

    /**
     * Creates a byte array from this class file.
     *
     * @return the byte array
     */
    public byte[] toBytes() {
        ByteWriter output = new ByteWriter(new byte[2048]);
        write(output);
        return output.toByteArray();
    }

    /**
     * Writes the class file to the output directory.
     * No files are written unless the output directory is set.
     */
    public void dump() {
        if (outputDir != null) {
            // The internal name is mapped to a file path under outputDir. Missing package
            // directories are created before writing.
            FileOutput file = new FileOutput(outputDir, StringUtil.toFileBase(className) + ".class");
            file.getDirectory().mkdirs();
            file.write(toBytes());
        }
    }

    private void read(ByteReader input) {
        // Input shorter than four bytes is rejected before the magic number is read.
        if (input.getBytes().length < 4 || input.readInt() != 0xCAFEBABE) {
            throw newFormatError();
        }
        minorVersion = input.readShort();
        majorVersion = input.readShort();
        // The constant pool must be parsed first, because the interface names below are resolved
        // from it at once.
        pool = new ConstantPool(this, input);
        access = input.readShort();
        classIndex = input.readShort();
        superIndex = input.readShort();
        int size = input.readShort();
        interfaces = new ObjectList(size + 2);
        for (int i = 0; i < size; i++) {
            interfaces.add(pool.getClassName(input.readShort()));
        }
        size = input.readShort();
        fields = new ObjectList(size + 1);
        for (int i = 0; i < size; i++) {
            fields.add(new FieldInfo(this, input));
        }
        size = input.readShort();
        methods = new ObjectList(size);
        for (int i = 0; i < size; i++) {
            methods.add(new MethodInfo(this, input));
        }
        size = input.readShort();
        attributes = new ObjectList(size + 1);
        for (int i = 0; i < size; i++) {
            attributes.add(new AttributeInfo(this, input));
        }
    }

    UserException newFormatError() {
        // While read is still running from the byte constructor, className is null, so a
        // placeholder name goes into the error.
        String dottedName = className != null ? getDottedName() : "<unknown>";
        return Messages.INVALID_CLASS_FORMAT.create(dottedName);
    }
}
