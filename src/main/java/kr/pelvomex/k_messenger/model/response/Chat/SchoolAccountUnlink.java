package kr.pelvomex.k_messenger.model.response.Chat;

/**
 * Notice that the account was unlinked (3036); only its arrival counts.
 */
public class SchoolAccountUnlink {
}
