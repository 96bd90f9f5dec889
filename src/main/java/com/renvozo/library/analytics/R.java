package com.renvozo.library.analytics;

public final class R {
  public static final class attr {
    private attr() {}

    public static final int font = 0x7f0200d0;

    public static final int fontProviderAuthority = 0x7f0200d2;

    public static final int fontProviderCerts = 0x7f0200d3;

    public static final int fontProviderFetchStrategy = 0x7f0200d4;

    public static final int fontProviderFetchTimeout = 0x7f0200d5;

    public static final int fontProviderPackage = 0x7f0200d6;

    public static final int fontProviderQuery = 0x7f0200d7;

    public static final int fontStyle = 0x7f0200d8;

    public static final int fontWeight = 0x7f0200da;
  }

  public static final class bool {
    private bool() {}

    public static final int abc_action_bar_embed_tabs = 0x7f030000;
  }

  public static final class color {
    private color() {}

    public static final int notification_action_color_filter = 0x7f040088;

    public static final int notification_icon_bg_color = 0x7f040089;

    public static final int notification_material_background_media_default_color = 0x7f04008a;

    public static final int primary_text_default_material_dark = 0x7f04008f;

    public static final int ripple_material_light = 0x7f040095;

    public static final int secondary_text_default_material_dark = 0x7f040096;

    public static final int secondary_text_default_material_light = 0x7f040097;
  }

  public static final class dimen {
    private dimen() {}

    public static final int compat_button_inset_horizontal_material = 0x7f050064;

    public static final int compat_button_inset_vertical_material = 0x7f050065;

    public static final int compat_button_padding_horizontal_material = 0x7f050066;

    public static final int compat_button_padding_vertical_material = 0x7f050067;

    public static final int compat_control_corner_material = 0x7f050068;

    public static final int notification_action_icon_size = 0x7f050080;

    public static final int notification_action_text_size = 0x7f050081;

    public static final int notification_big_circle_margin = 0x7f050082;

    public static final int notification_content_margin_start = 0x7f050083;

    public static final int notification_large_icon_height = 0x7f050084;

    public static final int notification_large_icon_width = 0x7f050085;

    public static final int notification_main_column_padding_top = 0x7f050086;

    public static final int notification_media_narrow_margin = 0x7f050087;

    public static final int notification_right_icon_size = 0x7f050088;

    public static final int notification_right_side_padding_top = 0x7f050089;

    public static final int notification_small_icon_background_padding = 0x7f05008a;

    public static final int notification_small_icon_size_as_large = 0x7f05008b;

    public static final int notification_subtext_size = 0x7f05008c;

    public static final int notification_top_pad = 0x7f05008d;

    public static final int notification_top_pad_large_text = 0x7f05008e;
  }

  public static final class drawable {
    private drawable() {}

    public static final int notification_action_background = 0x7f0600d4;

    public static final int notification_bg = 0x7f0600d5;

    public static final int notification_bg_low = 0x7f0600d6;

    public static final int notification_bg_low_normal = 0x7f0600d7;

    public static final int notification_bg_low_pressed = 0x7f0600d8;

    public static final int notification_bg_normal = 0x7f0600d9;

    public static final int notification_bg_normal_pressed = 0x7f0600da;

    public static final int notification_icon_background = 0x7f0600db;

    public static final int notification_template_icon_bg = 0x7f0600dc;

    public static final int notification_template_icon_low_bg = 0x7f0600dd;

    public static final int notification_tile_bg = 0x7f0600de;

    public static final int notify_panel_notification_icon_bg = 0x7f0600df;
  }

  public static final class id {
    private id() {}

    public static final int action0 = 0x7f07000c;

    public static final int action_container = 0x7f070014;

    public static final int action_divider = 0x7f070016;

    public static final int action_image = 0x7f070017;

    public static final int action_text = 0x7f07001d;

    public static final int actions = 0x7f07001e;

    public static final int async = 0x7f07002e;

    public static final int blocking = 0x7f070032;

    public static final int cancel_action = 0x7f07003e;

    public static final int chronometer = 0x7f070047;

    public static final int end_padder = 0x7f07006a;

    public static final int forever = 0x7f070074;

    public static final int icon = 0x7f070085;

    public static final int icon_group = 0x7f070086;

    public static final int info = 0x7f07008d;

    public static final int italic = 0x7f070090;

    public static final int line1 = 0x7f0700af;

    public static final int line3 = 0x7f0700b0;

    public static final int media_actions = 0x7f0700b6;

    public static final int normal = 0x7f0700c6;

    public static final int notification_background = 0x7f0700c7;

    public static final int notification_main_column = 0x7f0700c8;

    public static final int notification_main_column_container = 0x7f0700c9;

    public static final int right_icon = 0x7f0700db;

    public static final int right_side = 0x7f0700dc;

    public static final int status_bar_latest_event_content = 0x7f070104;

    public static final int tag_transition_group = 0x7f07010d;

    public static final int text = 0x7f070110;

    public static final int text2 = 0x7f070111;

    public static final int time = 0x7f070114;

    public static final int title = 0x7f070115;
  }

  public static final class integer {
    private integer() {}

    public static final int cancel_button_image_alpha = 0x7f080002;

    public static final int status_bar_notification_info_maxnum = 0x7f080004;

    public static final int teemo_ab_aes_version = 0x7f080005;

    public static final int teemo_et_version = 0x7f080006;
  }

  public static final class layout {
    private layout() {}

    public static final int notification_action = 0x7f090044;

    public static final int notification_action_tombstone = 0x7f090045;

    public static final int notification_media_action = 0x7f090046;

    public static final int notification_media_cancel_action = 0x7f090047;

    public static final int notification_template_big_media = 0x7f090048;

    public static final int notification_template_big_media_custom = 0x7f090049;

    public static final int notification_template_big_media_narrow = 0x7f09004a;

    public static final int notification_template_big_media_narrow_custom = 0x7f09004b;

    public static final int notification_template_custom_big = 0x7f09004c;

    public static final int notification_template_icon_group = 0x7f09004d;

    public static final int notification_template_lines_media = 0x7f09004e;

    public static final int notification_template_media = 0x7f09004f;

    public static final int notification_template_media_custom = 0x7f090050;

    public static final int notification_template_part_chronometer = 0x7f090051;

    public static final int notification_template_part_time = 0x7f090052;
  }

  public static final class string {
    private string() {}

    public static final int app_name = 0x7f0c0040;

    public static final int status_bar_notification_info_overflow = 0x7f0c0154;

    public static final int teemo_ab_aes_key = 0x7f0c0158;

    public static final int teemo_app_key = 0x7f0c0159;

    public static final int teemo_app_password = 0x7f0c015a;

    public static final int teemo_rsa_key = 0x7f0c015b;
  }

  public static final class style {
    private style() {}

    public static final int TextAppearance_Compat_Notification = 0x7f0d0104;

    public static final int TextAppearance_Compat_Notification_Info = 0x7f0d0105;

    public static final int TextAppearance_Compat_Notification_Info_Media = 0x7f0d0106;

    public static final int TextAppearance_Compat_Notification_Line2 = 0x7f0d0107;

    public static final int TextAppearance_Compat_Notification_Line2_Media = 0x7f0d0108;

    public static final int TextAppearance_Compat_Notification_Media = 0x7f0d0109;

    public static final int TextAppearance_Compat_Notification_Time = 0x7f0d010a;

    public static final int TextAppearance_Compat_Notification_Time_Media = 0x7f0d010b;

    public static final int TextAppearance_Compat_Notification_Title = 0x7f0d010c;

    public static final int TextAppearance_Compat_Notification_Title_Media = 0x7f0d010d;

    public static final int Widget_Compat_NotificationActionContainer = 0x7f0d0175;

    public static final int Widget_Compat_NotificationActionText = 0x7f0d0176;
  }

  public static final class styleable {
    private styleable() {}

    public static final int[] FontFamily = {
      0x7f0200d2, 0x7f0200d3, 0x7f0200d4, 0x7f0200d5,
      0x7f0200d6, 0x7f0200d7
    };

    public static final int FontFamily_fontProviderAuthority = 0;

    public static final int FontFamily_fontProviderCerts = 1;

    public static final int FontFamily_fontProviderFetchStrategy = 2;

    public static final int FontFamily_fontProviderFetchTimeout = 3;

    public static final int FontFamily_fontProviderPackage = 4;

    public static final int FontFamily_fontProviderQuery = 5;

    public static final int[] FontFamilyFont = {
      0x01010532, 0x01010533, 0x0101053f, 0x0101056f,
      0x01010570, 0x7f0200d0, 0x7f0200d8, 0x7f0200d9,
      0x7f0200da, 0x7f0201e8
    };

    public static final int FontFamilyFont_android_font = 0;

    public static final int FontFamilyFont_android_fontStyle = 2;

    public static final int FontFamilyFont_android_fontVariationSettings = 4;

    public static final int FontFamilyFont_android_fontWeight = 1;

    public static final int FontFamilyFont_android_ttcIndex = 3;

    public static final int FontFamilyFont_font = 5;

    public static final int FontFamilyFont_fontStyle = 6;

    public static final int FontFamilyFont_fontVariationSettings = 7;

    public static final int FontFamilyFont_fontWeight = 8;

    public static final int FontFamilyFont_ttcIndex = 9;
  }
}
