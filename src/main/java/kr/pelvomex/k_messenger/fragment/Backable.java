/*
 * Lets a fragment claim a back press, where returning true means it handled the press.
 */
package kr.pelvomex.k_messenger.fragment;

public interface Backable {
  boolean wantHandleBack();
}
