/*
 * Stand-in for the Glnk SDK's base of its service users (glnk.io.GlnkServiceProvider): hands a
 * subclass the handle of the running service for a user id.
 */
package glnk.io;

public class GlnkServiceProvider {

    protected long provide(long user, GlnkService service) {
        return service.handleFor(user);
    }
}
