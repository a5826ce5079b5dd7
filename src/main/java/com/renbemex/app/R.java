package com.renbemex.app;

public final class R {
  private R() {}
  public static final class color {
    public static int accent=2131034137;
    public static int assistant_accent=2131034142;
    public static int bg_hover=2131034147;
    public static int bg_primary=2131034148;
    public static int bg_secondary=2131034149;
    public static int bg_tertiary=2131034150;
    public static int border=2131034151;
    public static int text_primary=2131034890;
    public static int text_secondary=2131034891;
    public static int text_tertiary=2131034892;
    public static int user_bubble=2131034895;
    private color() {}
  }
  public static final class drawable {
    public static int avatar_assistant=2131165303;
    public static int avatar_user=2131165304;
    public static int circle_bg_dark=2131165315;
    public static int dot_accent=2131165321;
    public static int dot_recording=2131165322;
    public static int ic_chevron_down=2131165330;
    public static int ic_mic=2131165337;
    public static int ic_send=2131165343;
    public static int input_bg=2131165345;
    public static int mic_btn_bg=2131165367;
    public static int send_btn_bg=2131165419;
    private drawable() {}
  }
  public static final class id {
    public static int avatar=2131230801;
    public static int btnClearChat=2131230809;
    public static int btnMenu=2131230810;
    public static int btnMic=2131230811;
    public static int btnQuickImage=2131230812;
    public static int btnQuickVideo=2131230813;
    public static int btnRemovePreview=2131230814;
    public static int btnSend=2131230815;
    public static int btnUpload=2131230816;
    public static int dividerTop=2131230866;
    public static int editMessage=2131230878;
    public static int imagePreviewList=2131230926;
    public static int imagePreviewScroll=2131230927;
    public static int inputArea=2131230930;
    public static int layoutModelSelector=2131230939;
    public static int messageImage=2131230974;
    public static int messageText=2131230975;
    public static int modelDot=2131230978;
    public static int previewImageView=2131231057;
    public static int quickActionsScroll=2131231060;
    public static int recordingDot=2131231063;
    public static int recordingOverlay=2131231064;
    public static int recordingTimer=2131231065;
    public static int recyclerChat=2131231067;
    public static int senderName=2131231099;
    public static int textModelName=2131231149;
    public static int topBar=2131231169;
    private id() {}
  }
  public static final class layout {
    public static int activity_main=2131427356;
    public static int item_image_preview=2131427375;
    public static int item_message=2131427376;
    private layout() {}
  }
  public static final class mipmap {
    public static int ic_launcher=2131558400;
    public static int ic_launcher_round=2131558401;
    private mipmap() {}
  }
  public static final class string {
    public static int app_name=2131689500;
    private string() {}
  }
  public static final class style {
    public static int Theme_RenbeMex=2131755559;
    private style() {}
  }
  public static final class xml {
    public static int file_paths=2131886080;
    private xml() {}
  }
}
