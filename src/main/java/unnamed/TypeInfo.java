package unnamed;

/**
 * An array type: the kind of its innermost elements, their class and the number of dimensions.
 */
public final class TypeInfo {

    /**
     * kind and elementClass describe the innermost element, not the outer arrays.
     */
    public byte kind;
    public byte elementClass;
    public byte dimensions;
}
