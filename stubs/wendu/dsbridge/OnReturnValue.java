// Stand-in for DSBridge's OnReturnValue (no registry serves DSBridge): receives what a page's
// handler returned to DWebView.callHandler.
package wendu.dsbridge;

public interface OnReturnValue<T> {
    void onValue(T retValue);
}
