/*
 * Holds the chat, file and group server base addresses as changeable static strings.
 */
package kr.pelvomex.k_messenger.application;

public class ConnConfig {

    public static String CHAT_SERVER = "https://chat.example";
    public static String FILE_SERVER = "chat.example:44000";
    public static String GROUP_SERVER = "https://group.example";
}
