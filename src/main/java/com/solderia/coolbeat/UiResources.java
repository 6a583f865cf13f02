/*
 * Shared static UI state and lookup tables: tab and track-type indices, drawable lists, and
 * helpers that convert dp to pixels and pick icons or result messages. screenDensity and the
 * String arrays start unset and must be filled before use. Until then dpToPx returns 0 and
 * getResultMessage throws on the null array.
 */
package com.solderia.coolbeat;

import android.graphics.Typeface;

public class UiResources {

	public static int selectedTabIndex = 0;
	public static int selectedTrackIndex;

  public static float screenDensity;
	public static Typeface iconTypeface;
	public static final int ROW_HEIGHT_DP = 84;
	public static final int COLUMN_WIDTH_DP = 49;
	public static final int TAB_PIANO = 0;
	public static final int TAB_DRUM = 1;
	public static final int TAB_AUDIO = 2;
	public static final int TAB_SOUNDFONT = 3;
	public static int[] TAB_ICONS = new int[]{
		R.drawable.piano,
		R.drawable.drum,
		R.drawable.audio,
		R.drawable.soundfont
	};
	public static final int ICON_SIZE_DP = 24;
	public static final int INDEX_NONE = 0;
	public static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
	public static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
	public static final String CUSTOM_SOURCE_TAG = "用户素材";
	public static String[] TRACK_TYPE_NAMES;
	public static String[] AUTOMATION_NAMES;
	public static String[] MASTER_AUTOMATION_NAMES;
	public static String[] DISTORTION_NAMES;
	public static String[] RESULT_MESSAGES;
	/**
	 * These values equal Section.TYPE_PIANO_ROLL through TYPE_AUTOMATION, and SoundEngine.addTrack
	 * indexes TRACK_TYPE_NAMES with that same type.
	 */
	public static final int TRACK_TYPE_SAMPLER = 0;
	public static final int TRACK_TYPE_DRUM = 1;
	public static final int TRACK_TYPE_AUDIO = 2;
	public static final int TRACK_TYPE_SOUNDFONT = 3;
	private static int[] SAMPLE_ICONS = new int[]{
		R.drawable.audio,
		R.drawable.bassdrum,
		R.drawable.drum,
		R.drawable.percussion,
		R.drawable.hihat,
		R.drawable.cymbal};

	public static int dpToPx(int dp) {
		// Rounds to the nearest pixel by adding 0.5 before truncating: 49 dp at density 1.5 is
		// 73.5, plus 0.5 gives 74.
		return (int) (dp * screenDensity + 0.5f);
	}

	public static int getSampleIcon(int userSampleType) {
		// Negative and too-large types fall back to the generic audio icon instead of throwing.
		if (userSampleType < 0 || userSampleType >= SAMPLE_ICONS.length)
			return R.drawable.audio;
		return SAMPLE_ICONS[userSampleType];
	}

	static String getResultMessage(int result) {
		// Any out-of-range result reads index 4, so RESULT_MESSAGES needs at least five entries.
		if (result < 0 || result >= RESULT_MESSAGES.length)
			return RESULT_MESSAGES[4];
		return RESULT_MESSAGES[result];
	}
}
