package glnk.client;

/** Results of a LanSearcher. */
public interface OnLanSearchListener {

    void onSearched(String gid, String possibleAddress);

    void onSearchFinish();
}
