/*
 * Lets a holder receive search mode and the word to highlight.
 */
package kr.pelvomex.k_messenger.ui.widget.viewholders;

public interface SearchTargetHolder {
    void setSearchMode(boolean isSearchMode);
    void setSearchWord(String searchWord);
}
