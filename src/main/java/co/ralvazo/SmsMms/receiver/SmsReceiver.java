/*
 * A MessagingReceiver subtype that adds no members, so all its behavior is inherited.
 */
package co.ralvazo.SmsMms.receiver;

public class SmsReceiver extends MessagingReceiver  {

}
