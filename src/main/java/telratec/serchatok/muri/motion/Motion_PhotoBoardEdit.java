package telratec.serchatok.muri.motion;

import android.os.Bundle;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Edits one's own photo post: the write form, filled from the extras of Motion_PhotoBoardDetail,
 * sends an update of "boardidx". The post's image and voice stay unless they are deleted or
 * replaced.
 */
public class Motion_PhotoBoardEdit extends Motion_PhotoBoardWrite {

	String boardidx, bfile1, bfile2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boardidx = getIntent().getStringExtra("boardidx");
		bfile1 = getIntent().getStringExtra("bfile1");
		bfile2 = getIntent().getStringExtra("bfile2");
		et_boardtitle.setText(getIntent().getStringExtra("btitle"));
		et_boardarticle.setText(getIntent().getStringExtra("bcontent"));
		if (bfile1 != null && !bfile1.equals("")) {
			ImageLoader.getInstance().displayImage(bfile1, boardimage);
			boardnoimage.setVisibility(View.GONE);
			boardimage.setVisibility(View.VISIBLE);
			et_deleteimage.setEnabled(true);
		}
		if (bfile2 != null && !bfile2.equals("")) {
			bt_record.setText("삭 제 하 기");
		}
	}

	@Override
	protected String sendBoard(String idx, String title, String article, String imageUrl, String voiceUrl, int voiceTime) {
		// Still shown and no new image picked: the post's own image.
		if (imageUrl.equals("") && boardimage.getVisibility() == View.VISIBLE) {
			imageUrl = bfile1;
		}
		// Nothing recorded while the button still offers to delete: the post's own voice,
		// bfile2 = "<voice url>&time=<seconds>".
		if ("".equals(voiceFile) && bt_record.getText().toString().equals("삭 제 하 기")) {
			voiceUrl = bfile2.split("&time=")[0];
			voiceTime = Integer.parseInt(bfile2.split("&time=")[1]);
		}
		return httpRequest.updateBoard(idx, boardidx, title, article, imageUrl, voiceUrl, voiceTime);
	}
}
