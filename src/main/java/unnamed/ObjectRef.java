/*
 * Holds a type code, a subtype and an index as a Node, and maps them onto the VM's heap,
 * references and arrays. apply performs a heap action chosen by the type code. unbox checks a
 * reference against a wanted type before returning its index. wrap caches a single type-48
 * reference in each native slot, so repeated wraps of one object return the same instance.
 */
package unnamed;

public final class ObjectRef
  extends Node
{
  public byte type;
  public byte subtype;
  private int index;
  
  /**
   * Type 48 hands the object held in references[index] to the heap, 16 releases index and 64
   * retains it; any other type code does nothing.
   */
  protected final void apply()
  {
    if (type == 48)
    {
      NativeBridge.vm.heap.useObject(NativeBridge.vm.references[index]);
    }
    else if (type == 16)
    {
      NativeBridge.vm.heap.release(index);
    }
    else if (type == 64)
    {
      NativeBridge.vm.heap.retain(index);
    }
  }
  
  public ObjectRef(byte type, byte subtype, int index)
  {
    super((byte)0);
    
    this.type = type;
    this.index = index;
    this.subtype = subtype;
  }
  
  /**
   * Returns the checked index; null gives 0, and a failed check prints its stack trace and returns
   * -1.
   */
  public static int unbox(byte stype, byte dtype, ObjectRef object)
  {
    if (object == null) {
      return 0;
    }
    // This pair returns the handle before the type-code comparison below is made.
    if ((stype == 48) && (dtype == 0)) {
      return object.handle;
    }
    try
    {
      if (stype != object.type) {
        throw new Exception("com.ama.dotama.services.Object implementation: ilegal unboxing");
      }
      // A type code whose high nibble is zero is returned as is, with no subclass test.
      if ((stype & 0xF0) == 0) {
        return object.index;
      }
      if (object.index == 0) {
        return 0;
      }
      if (stype == 16)
      {
        if (!NativeBridge.vm.isSubclassOf(object.subtype, dtype)) {
          throw new Exception("com.ama.dotama.services.Object implementation: ilegal unboxing");
        }
      }
      else if (stype == 48)
      {
        if (!NativeBridge.isNativeSubclass(object.subtype, dtype)) {
          throw new Exception("com.ama.dotama.services.Object implementation: ilegal unboxing");
        }
      }
      else if ((stype == 64) && (!NativeBridge.vm.isAssignable(object.subtype, dtype))) {
        throw new Exception("com.ama.dotama.services.Object implementation: ilegal unboxing");
      }
      return object.index;
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    return -1;
  }
  
  /**
   * Two nulls count as equal; exactly one null never does.
   */
  public static boolean isSameAs(ObjectRef a, ObjectRef b)
  {
    return (a == b) || ((a != null) && (b != null) && (a.index == b.index) && (a.type == b.type) && (a.subtype == b.subtype));
  }
  
  public static Object resolve(ObjectRef reference)
  {
    if ((reference != null) && (reference.type == 48)) {
      return NativeBridge.vm.references[reference.index];
    }
    if ((reference != null) && (reference.type == 64)) {
      return NativeBridge.vm.arrays[reference.index];
    }
    return null;
  }
  
  public static ObjectRef wrap(byte type, byte subtype, Node obj)
  {
    // Every reference built here has type 48. A cached reference keeps the subtype from the call
    // that created it.
    ObjectRef ref = null;
    if (obj != null)
    {
      // one shared reference per object, cached in its slot
      Slot slot = NativeBridge.vm.heap.nativeSlots[obj.handle];
      if (slot.boxed == null) {
        slot.boxed = (ref = new ObjectRef((byte)48, subtype, obj.handle));
      } else {
        ref = slot.boxed;
      }
    }
    else
    {
      // A null object gets a new, uncached reference with index 0.
      ref = new ObjectRef((byte)48, subtype, 0);
    }
    return ref;
  }
}
