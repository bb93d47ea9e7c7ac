// Stand-in for ijkplayer's IjkLibLoader (no registry serves ijkplayer): loads the player's native
// libraries. The stand-in player is plain Java and needs none.
package tv.danmaku.ijk.media.player;

public interface IjkLibLoader {
    void loadLibrary(String libName);
}
