package telratec.serchatok.muri.motion;

/**
 * Shows the account-transfer payment request (계좌이체) page, in the form of Motion_Infomation.
 */
public class Motion_RequestAccountTransfer extends Motion_Infomation {

	public Motion_RequestAccountTransfer() {
		action = "accounttransfer";
	}
}
