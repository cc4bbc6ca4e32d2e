package com.belvinix;

public final class R {
    public static final class attr {
        public static final int absListViewStyle=0x7f010038;
        public static final int accessibilityFocusable=0x7f010080;
        public static final int addStatesFromChildren=0x7f010088;
        public static final int alpha=0x7f010070;
        public static final int alwaysDrawnWithCache=0x7f010087;
        public static final int animateLayoutChanges=0x7f010081;
        public static final int animationCache=0x7f010085;
        public static final int cacheColorHint=0x7f010091;
        public static final int centered=0x7f010020;
        public static final int choiceMode=0x7f010094;
        public static final int clickable=0x7f010062;
        public static final int clipChildren=0x7f010082;
        public static final int clipPadding=0x7f01002b;
        public static final int clipToPadding=0x7f010083;
        public static final int contentDescription=0x7f01006d;
        public static final int descendantFocusability=0x7f010089;
        public static final int dividerHeight=0x7f010096;
        public static final int drawSelectorOnTop=0x7f01008c;
        public static final int drawingCacheQuality=0x7f010066;
        public static final int duplicateParentState=0x7f010068;
        public static final int fadeDelay=0x7f010036;
        public static final int fadeLength=0x7f010037;
        public static final int fadeScrollbars=0x7f010050;
        public static final int fades=0x7f010035;
        public static final int fadingEdge=0x7f01005a;
        public static final int fadingEdgeLength=0x7f01005c;
        public static final int fastScrollAlwaysVisible=0x7f010095;
        public static final int fastScrollEnabled=0x7f010092;
        public static final int fillColor=0x7f010024;
        public static final int filterTouchesWhenObscured=0x7f010065;
        public static final int fitsSystemWindows=0x7f01004c;
        public static final int focusable=0x7f010049;
        public static final int focusableInTouchMode=0x7f01004a;
        public static final int footerColor=0x7f01002c;
        public static final int footerDividersEnabled=0x7f010098;
        public static final int footerIndicatorHeight=0x7f01002f;
        public static final int footerIndicatorStyle=0x7f01002e;
        public static final int footerIndicatorUnderlinePadding=0x7f010030;
        public static final int footerLineHeight=0x7f01002d;
        public static final int footerPadding=0x7f010031;
        public static final int gapWidth=0x7f01002a;
        public static final int hapticFeedbackEnabled=0x7f01006c;
        public static final int headerDividersEnabled=0x7f010097;
        public static final int id=0x7f01003e;
        public static final int importantForAccessibility=0x7f01007f;
        public static final int isLight=0x7f010005;
        public static final int isScrollContainer=0x7f01004f;
        public static final int keepScreenOn=0x7f010067;
        public static final int layerType=0x7f01007b;
        public static final int layoutAnimation=0x7f010084;
        public static final int layoutDirection=0x7f01007c;
        public static final int lineWidth=0x7f010029;
        public static final int listSelector=0x7f01008b;
        public static final int listViewStyle=0x7f010039;
        public static final int longClickable=0x7f010063;
        public static final int macHeight=0x7f010004;
        public static final int maxWidth=0x7f010003;
        public static final int minHeight=0x7f010069;
        public static final int minWidth=0x7f01006a;
        public static final int nextFocusDown=0x7f010060;
        public static final int nextFocusForward=0x7f010061;
        public static final int nextFocusLeft=0x7f01005d;
        public static final int nextFocusRight=0x7f01005e;
        public static final int nextFocusUp=0x7f01005f;
        public static final int onClick=0x7f01006e;
        public static final int overScrollFooter=0x7f01009a;
        public static final int overScrollHeader=0x7f010099;
        public static final int overScrollMode=0x7f01006f;
        public static final int padding=0x7f010042;
        public static final int paddingBottom=0x7f010046;
        public static final int paddingEnd=0x7f010048;
        public static final int paddingLeft=0x7f010043;
        public static final int paddingRight=0x7f010045;
        public static final int paddingStart=0x7f010047;
        public static final int paddingTop=0x7f010044;
        public static final int pageColor=0x7f010025;
        public static final int persistentDrawingCache=0x7f010086;
        public static final int plaColumnNumber=0x7f01003a;
        public static final int plaColumnPaddingLeft=0x7f01003c;
        public static final int plaColumnPaddingRight=0x7f01003d;
        public static final int plaLandscapeColumnNumber=0x7f01003b;
        public static final int ptrAdapterViewBackground=0x7f010018;
        public static final int ptrAnimationStyle=0x7f010014;
        public static final int ptrDrawable=0x7f01000e;
        public static final int ptrDrawableBottom=0x7f01001a;
        public static final int ptrDrawableEnd=0x7f010010;
        public static final int ptrDrawableStart=0x7f01000f;
        public static final int ptrDrawableTop=0x7f010019;
        public static final int ptrHeaderBackground=0x7f010007;
        public static final int ptrHeaderSubTextColor=0x7f010009;
        public static final int ptrHeaderTextAppearance=0x7f010012;
        public static final int ptrHeaderTextColor=0x7f010008;
        public static final int ptrListViewExtrasEnabled=0x7f010016;
        public static final int ptrMode=0x7f01000a;
        public static final int ptrOverScroll=0x7f010011;
        public static final int ptrRefreshableViewBackground=0x7f010006;
        public static final int ptrRotateDrawableWhilePulling=0x7f010017;
        public static final int ptrScrollingWhileRefreshingEnabled=0x7f010015;
        public static final int ptrShowBottomDali=0x7f01000c;
        public static final int ptrShowIndicator=0x7f01000b;
        public static final int ptrShowTopDali=0x7f01000d;
        public static final int ptrSubHeaderTextAppearance=0x7f010013;
        public static final int radius=0x7f010026;
        public static final int requiresFadingEdge=0x7f01005b;
        public static final int rotation=0x7f010075;
        public static final int rotationX=0x7f010076;
        public static final int rotationY=0x7f010077;
        public static final int roundClick=0x7f010002;
        /** 
         * the height of round
         */
        public static final int roundHeight=0x7f010001;
        /** 
         * the width of round
         */
        public static final int roundWidth=0x7f010000;
        public static final int saveEnabled=0x7f010064;
        public static final int scaleX=0x7f010078;
        public static final int scaleY=0x7f010079;
        public static final int scrollingCache=0x7f01008e;
        public static final int scrollX=0x7f010040;
        public static final int scrollY=0x7f010041;
        public static final int scrollbarAlwaysDrawHorizontalTrack=0x7f010058;
        public static final int scrollbarAlwaysDrawVerticalTrack=0x7f010059;
        public static final int scrollbarDefaultDelayBeforeFade=0x7f010052;
        public static final int scrollbarFadeDuration=0x7f010051;
        public static final int scrollbarSize=0x7f010053;
        public static final int scrollbarStyle=0x7f01004e;
        public static final int scrollbarThumbHorizontal=0x7f010054;
        public static final int scrollbarThumbVertical=0x7f010055;
        public static final int scrollbarTrackHorizontal=0x7f010056;
        public static final int scrollbarTrackVertical=0x7f010057;
        public static final int scrollbars=0x7f01004d;
        public static final int selectedBold=0x7f010032;
        public static final int selectedColor=0x7f010021;
        public static final int smoothScrollbar=0x7f010093;
        public static final int snap=0x7f010027;
        public static final int soundEffectsEnabled=0x7f01006b;
        public static final int splitMotionEvents=0x7f01008a;
        public static final int stackFromBottom=0x7f01008d;
        public static final int strokeColor=0x7f010028;
        public static final int strokeWidth=0x7f010022;
        public static final int tag=0x7f01003f;
        public static final int textAlignment=0x7f01007e;
        public static final int textDirection=0x7f01007d;
        public static final int textFilterEnabled=0x7f01008f;
        public static final int titlePadding=0x7f010033;
        public static final int topPadding=0x7f010034;
        public static final int transcriptMode=0x7f010090;
        public static final int transformPivotX=0x7f010073;
        public static final int transformPivotY=0x7f010074;
        public static final int translationX=0x7f010071;
        public static final int translationY=0x7f010072;
        public static final int unselectedColor=0x7f010023;
        public static final int verticalScrollbarPosition=0x7f01007a;
        public static final int visibility=0x7f01004b;
        public static final int vpiCirclePageIndicatorStyle=0x7f01001b;
        public static final int vpiLinePageIndicatorStyle=0x7f01001c;
        public static final int vpiTabPageIndicatorStyle=0x7f01001e;
        public static final int vpiTitlePageIndicatorStyle=0x7f01001d;
        public static final int vpiUnderlinePageIndicatorStyle=0x7f01001f;
    }
    public static final class color {
        public static final int free_green=0x7f080000;
        public static final int free_red=0x7f080001;
        public static final int distace_color=0x7f080002;
        public static final int light_gray=0x7f080003;
        public static final int more_text_selected=0x7f080004;
        public static final int nickname_blue=0x7f080005;
        public static final int nickname_red=0x7f080006;
        public static final int gold=0x7f080007;
        public static final int text_blue=0x7f080008;
        public static final int map_btn_text=0x7f080009;
        public static final int blue_sky=0x7f08000b;
        public static final int translucent_background=0x7f08000a;
        public static final int green_light=0x7f08000c;
        public static final int pink=0x7f08000d;
        public static final int mail_list_bg=0x7f08000e;
        public static final int function_button_text_color=0x7f08000f;
        public static final int global_title_color=0x7f080010;
        public static final int bg_fen=0x7f080011;
        public static final int parting_line=0x7f080012;
        public static final int sliding_menu_item_down=0x7f080013;
        public static final int sliding_menu_item_release=0x7f080014;
        public static final int sliding_menu_background=0x7f080015;
        public static final int sliding_menu_body_background=0x7f080016;
        /**  
 Transparent 
         */
        public static final int transparent=0x7f080017;
        public static final int white=0x7f080018;
        public static final int header_green=0x7f080019;
        /**  
 The global background 
         */
        public static final int global_background=0x7f08001a;
        public static final int listview_selector=0x7f08001b;
        public static final int setting_press=0x7f08001c;
        public static final int font_color1= 0x7f08001d;

        public static final int font_color2= 0x7f08001e;

        public static final int font_color3= 0x7f08001f;

        public static final int font_color4= 0x7f080020;

        public static final int font_color5= 0x7f080021;

        public static final int font_color6= 0x7f080022;

        public static final int font_color7= 0x7f080023;

        public static final int font_color8= 0x7f080024;

        public static final int font_color9= 0x7f080025;

        public static final int font_color10= 0x7f080026;

        public static final int font_color11= 0x7f080027;

        public static final int bg_color1 = 0x7f080028;

        public static final int bg_color1_press = 0x7f080029;

        public static final int bg_color2 = 0x7f08002a;

        public static final int select_item_background = 0x7f08002b;

        public static final int select_item_background2 = 0x7f08002c;

        public static final int select_item_line = 0x7f08002d;

        public static final int button_normal = 0x7f08002e;

        public static final int button_pressed = 0x7f08002f;

        public static final int text_man = 0x7f080031;

        public static final int text_woman = 0x7f080032;

        public static final int update_bar_bg = 0x7f080030;

        public static final int dialog_bg=0x7f08003e;

        public static final int cut_pic_btn = 0x7f080035;
        public static final int cut_pic_footerbg=0x7f080034;
        public static final int cut_pic_bodybg=0x7f080036;
        public static final int select_title=0x7f080037;
        public static final int text_hui=0x7f080033;

        public static final int unread_background = 0x7f080038;
        public static final int hori_line = 0x7f080039;
        public static final int hori_bgline_m = 0x7f08003a;
        public static final int hori_bgline_f = 0x7f08003b;
        public static final int hori_line_m = 0x7f08003c;
        public static final int hori_line_f = 0x7f08003d;
        public static final int hori_line_green = 0x7f08003f;
        public static final int list_divider = 0x7f080040;
        public static final int qq_bg=0x7f080041;
        public static final int renren_bg =0x7f080043;
        public static final int keybord_facebutton_bg =0x7f080044;
        public static final int weibo_bg = 0x7f080042;
        public static final int recommand_content_bg =0x7f080045;
        public static final int transparent75 =0x7f080046;
        public static final int transparent70 =0x7f080047;
        public static final int transparent60 = 0x7f080048;
        public static final int transparent80 =0x7f080049;
        public static final int transparent50 =0x7f08004a;
        public static final int guide_background = 0x7f08004b;
        public static final int vpi__background_holo_dark = 0x7f08004c;
        public static final int vpi__background_holo_light = 0x7f08004d;
        public static final int vpi__bright_foreground_holo_dark = 0x7f08004e;
        public static final int vpi__bright_foreground_holo_light = 0x7f08004f;
        public static final int vpi__bright_foreground_disabled_holo_dark = 0x7f080050;
        public static final int vpi__bright_foreground_disabled_holo_light = 0x7f080051;
        public static final int vpi__bright_foreground_inverse_holo_dark = 0x7f080052;
        public static final int vpi__bright_foreground_inverse_holo_light = 0x7f080053;
        public static final int default_circle_indicator_fill_color = 0x7f080054;
        public static final int default_circle_indicator_page_color = 0x7f080055;
        public static final int default_circle_indicator_stroke_color = 0x7f080056;
        public static final int default_line_indicator_selected_color = 0x7f080057;
        public static final int default_line_indicator_unselected_color = 0x7f080058;
        public static final int default_title_indicator_footer_color = 0x7f080059;
        public static final int default_title_indicator_selected_color = 0x7f08005a;
        public static final int default_title_indicator_text_color = 0x7f08005b;
        public static final int default_underline_indicator_selected_color = 0x7f08005c;
        public static final int renren_sdk_title_text = 0x7f08005f;
        public static final int renren_sdk_status_username_text = 0x7f080060;
        public static final int renren_sdk_title_border = 0x7f080061;
        public static final int renren_sdk_title_bg = 0x7f080062;
        public static final int renren_sdk_edittext_border = 0x7f08005d;
        public static final int renren_sdk_edittext_bg = 0x7f08005e;
        public static final int renren_sdk_pay_repair_btn_text = 0x7f080063;
        public static final int renren_sdk_pay_repair_bg = 0x7f080064;
        public static final int renren_sdk_pay_repair_list_bg = 0x7f080065;
        public static final int renren_sdk_pay_repair_item_bg = 0x7f080066;
        public static final int indicator_dark_theme = 0x7f080067;
        public static final int indicator_light_theme = 0x7f080068;
        public static final int normal_gray_pressed_white = 0x7f080069;
    }
    public static final class bool {
        public static final int default_circle_indicator_centered=0x7f0a0000;

        public static final int default_circle_indicator_snap=0x7f0a0001;

        public static final int default_line_indicator_centered=0x7f0a0002;

        public static final int default_title_indicator_selected_bold=0x7f0a0003;

        public static final int default_underline_indicator_fades=0x7f0a0004;

    }

}
