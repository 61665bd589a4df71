package telratec.serchatok.muri.motion;

/**
 * Shows the notice list (공지사항) page, in the form of Motion_Infomation.
 */
public class Motion_NoticeList extends Motion_Infomation {

	public Motion_NoticeList() {
		action = "noticelist";
	}
}
