package kr.pelvomex.k_messenger.event.Chat;

/**
 * 서비스 갱신 이벤트
 */
public class ServiceRenewalEvent {
}
