// Stand-in for DSBridge's CompletionHandler (no registry serves DSBridge): how a native method that
// the page called hands its result back to the page, later and on any thread.
package wendu.dsbridge;

public interface CompletionHandler<T> {
    void complete(T retValue);

    void complete();
}
