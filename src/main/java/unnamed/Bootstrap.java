/*
 * Its static initializer creates one instance when the class is first initialized.
 */
package unnamed;

public final class Bootstrap {
   static {
      new Bootstrap();
   }
}
