/*
 * Holds the app's custom permission name for cloud-to-device messages.
 */
package telratec.serchatok.muri;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "telratec.serchatok.muri.permission.C2D_MESSAGE";
  }
}
