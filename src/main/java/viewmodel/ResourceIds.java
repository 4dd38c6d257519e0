/*
 * Holds one fixed resource id value as a public constant.
 */
package viewmodel;

// Resource id referenced by this package
final public class ResourceIds {
  public static final int resId = 2131296762;
}
