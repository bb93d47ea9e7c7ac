// Stand-in for the support library's Fragment (android.support.v4.app, not served by Maven
// Central). The Facebook login SDK 5.15.3 names it in an overload of
// LoginManager.logInWithReadPermissions; the app itself uses androidx and never creates one, so
// the type only has to exist for the compiler to choose the Activity overload.
package android.support.v4.app;

public class Fragment {
}
