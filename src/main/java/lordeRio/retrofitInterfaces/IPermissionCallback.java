/*
 * A pair of callbacks for a permission request: one for a granted permission and one for a refused
 * one.
 */
package lordeRio.retrofitInterfaces;

/**
 * Both callbacks receive the permission name, so one handler can serve several requests.
 */
public interface IPermissionCallback {
    void onSuccessfulPermission(String Permission);
    void onFailurePermission(String Permission);

}
