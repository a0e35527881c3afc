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
    // Resets this instance's count, not the copy's.
    count = 0;
    return copy;
  }
}
