/**
 * Bundles four public, mutable integers set in order by the constructor.
 */
public final class IntQuad {
 public int x, y, z, w;
 
 public IntQuad(int x, int y, int z, int w) {
  this.x = x;
  this.y = y;
  this.z = z;
  this.w = w;
 }
}
