/*
 * Holds one integer layout resource id as a compile-time constant.
 */
package app.bytes;

public abstract class ResourceIds {
      public static final int layoutId = 2131165271;
}
