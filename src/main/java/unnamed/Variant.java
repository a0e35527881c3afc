package unnamed;

public final class Variant
  extends Shape
{
  protected Variant()
  {
    // Fixed shape settings: kind 14, a single one-byte layout, and 10.
    super((byte)14, new byte[] { 1 }, (byte)10);
    tag = 6;
  }
  
  public final Shape duplicate(int[] cloned)
  {
    Variant copy = new Variant();
    copyInto(copy, cloned);
    // The copy starts with no handlers; this instance keeps its own.
    copy.count = 0;
    return copy;
  }
}
