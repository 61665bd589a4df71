package telratec.serchatok.muri.motion;

/**
 * Shows the customer centre (고객센터) page, in the form of Motion_Infomation.
 */
public class Motion_CustomerCenter extends Motion_Infomation {

	public Motion_CustomerCenter() {
		action = "customercenter";
	}
}
