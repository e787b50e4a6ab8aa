/*
 * Declares an empty StickerService class with no fields or methods.
 */
package kr.pelvomex.k_messenger.ui.service;

public class StickerService {}
