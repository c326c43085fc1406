package fm.jiecao.jcvideoplayer_lib;

public final class R { 
	public static final class id { 
		public static final int bottom_control=0x7f0e020f; 
		public static final int bottom_progressbar=0x7f0e0214; 
		public static final int current=0x7f0e0210; 
		public static final int progress=0x7f0e0211; 
		public static final int total=0x7f0e0212; 
		public static final int fullscreen=0x7f0e0213; 
		public static final int cover=0x7f0e020d; 
		public static final int thumb=0x7f0e020e; 
		public static final int parentview=0x7f0e020c; 
		public static final int back=0x7f0e01e2; 
		public static final int title=0x7f0e0063; 
		public static final int jcvideoplayer=0x7f0e008b; 
		public static final int start=0x7f0e003c; 
		public static final int title_container=0x7f0e0215; 
		public static final int loading=0x7f0e0216; 
	} 
	public static final class layout { 
		public static final int activity_fullscreen=0x7f04001b; 
		public static final int video_control_view=0x7f0400c8; 
	} 
	public static final class string { 
		public static final int app_name=0x7f070016; 
	} 
	public static final class dimen { 
		public static final int media_controller_view_height=0x7f090072; 
		public static final int activity_vertical_margin=0x7f090050; 
	} 
	public static final class drawable { 
		public static final int biz_video_expand=0x7f02004f; 
		public static final int new_play_video_press=0x7f0200b1; 
		public static final int shrink_video=0x7f0200e4; 
		public static final int seek_thumb_press=0x7f0200dd; 
		public static final int click_video_play_selector=0x7f02005e; 
		public static final int click_video_pause_selector=0x7f02005d; 
		public static final int ic_back_white=0x7f02006c; 
		public static final int new_play_video=0x7f0200b0; 
		public static final int video_progress=0x7f0200f2; 
		public static final int title_gradient_bg=0x7f0200ec; 
		public static final int new_pause_video_press=0x7f0200ad; 
		public static final int seek_thumb_normal=0x7f0200dc; 
		public static final int video_loading=0x7f0200f0; 
		public static final int new_play_error=0x7f0200ae; 
		public static final int video_loading_icon=0x7f0200f1; 
		public static final int seek_progress=0x7f0200da; 
		public static final int click_video_error_selector=0x7f020058; 
		public static final int seek_thumb=0x7f0200db; 
		public static final int new_pause_video=0x7f0200ac; 
		public static final int new_play_error_press=0x7f0200af; 
		public static final int enlarge_video=0x7f020064; 
	} 
	public static final class color { 
		public static final int biz_audio_progress_bg=0x7f0d000d; 
		public static final int biz_audio_progress_first=0x7f0d000e; 
		public static final int default_bg=0x7f0d0027; 
		public static final int black_a10_color=0x7f0d0012; 
		public static final int white_fafaf8=0x7f0d0083; 
		public static final int biz_audio_progress_second=0x7f0d000f; 
	} 
}
