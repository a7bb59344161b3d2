package com.example.howtospell;

public final class R {
    private R() {}

    public static final class array {
        private array() {}

        public static int levels = 0x7f030000;
        public static int time_ranges = 0x7f030001;
    }

    public static final class color {
        private color() {}

        public static int bg_kid = 0x7f060021;
        public static int bg_light = 0x7f060022;
        public static int bg_spinner = 0x7f060023;
        public static int black = 0x7f060024;
        public static int ic_launcher_background = 0x7f060063;
        public static int title_kid = 0x7f060308;
        public static int white = 0x7f06030b;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_button_blue = 0x7f08007a;
        public static int bg_chip = 0x7f08007b;
        public static int bg_dict_selector = 0x7f08007c;
        public static int bg_icon_circle = 0x7f08007d;
        public static int bg_input_field = 0x7f08007e;
        public static int bg_pay_button = 0x7f08007f;
        public static int bg_pay_card_normal = 0x7f080080;
        public static int bg_pay_card_selected = 0x7f080081;
        public static int bg_pay_check_selected = 0x7f080082;
        public static int bg_pay_check_unselected = 0x7f080083;
        public static int bg_pay_method_normal = 0x7f080084;
        public static int bg_pay_method_selected = 0x7f080085;
        public static int bg_popup_tip = 0x7f080086;
        public static int bg_result_card = 0x7f080087;
        public static int bg_search_round = 0x7f080088;
        public static int bg_shutter = 0x7f080089;
        public static int bg_speak_kid_selector = 0x7f08008a;
        public static int bg_spinner_chinese = 0x7f08008b;
        public static int bg_spinner_english = 0x7f08008c;
        public static int bg_spinner_french = 0x7f08008d;
        public static int bg_spinner_german = 0x7f08008e;
        public static int bg_spinner_japanese = 0x7f08008f;
        public static int bg_spinner_korean = 0x7f080090;
        public static int bg_spinner_russian = 0x7f080091;
        public static int bg_spinner_spanish = 0x7f080092;
        public static int bg_timer_circle = 0x7f080093;
        public static int bg_tip_error = 0x7f080094;
        public static int bg_tip_success = 0x7f080095;
        public static int blank = 0x7f080096;
        public static int btn_kid_primary = 0x7f08009b;
        public static int btn_search_bg = 0x7f0800a0;
        public static int card_bg = 0x7f0800a1;
        public static int greeting_explain_off = 0x7f0800a7;
        public static int greeting_explain_on = 0x7f0800a8;
        public static int greeting_volume_off = 0x7f0800a9;
        public static int greeting_volume_on = 0x7f0800aa;
        public static int ic_arrow_drop_down = 0x7f0800ac;
        public static int ic_back = 0x7f0800ad;
        public static int ic_camera = 0x7f0800b4;
        public static int ic_clear_24 = 0x7f0800b5;
        public static int ic_correct = 0x7f0800b8;
        public static int ic_flash_auto = 0x7f0800b9;
        public static int ic_flash_off = 0x7f0800ba;
        public static int ic_flash_on = 0x7f0800bb;
        public static int ic_gallery = 0x7f0800bc;
        public static int ic_launcher_background = 0x7f0800be;
        public static int ic_launcher_foreground = 0x7f0800bf;
        public static int ic_logged = 0x7f0800c0;
        public static int ic_logo = 0x7f0800c1;
        public static int ic_mic_big = 0x7f0800c5;
        public static int ic_settings = 0x7f0800cb;
        public static int ic_share = 0x7f0800cc;
        public static int ic_share_more = 0x7f0800cd;
        public static int ic_share_qq = 0x7f0800ce;
        public static int ic_share_timeline = 0x7f0800cf;
        public static int ic_share_wechat = 0x7f0800d0;
        public static int ic_share_xhs = 0x7f0800d1;
        public static int ic_star_outline = 0x7f0800d2;
        public static int ic_star_solid = 0x7f0800d3;
        public static int ic_switch_camera = 0x7f0800d4;
        public static int ic_unlog = 0x7f0800d5;
        public static int ic_vip = 0x7f0800d6;
        public static int ic_volume_blue = 0x7f0800d7;
        public static int ic_volume_on = 0x7f0800d8;
        public static int ic_weixinzhifu = 0x7f0800d9;
        public static int ic_wordbook = 0x7f0800da;
        public static int ic_wordgame = 0x7f0800db;
        public static int ic_wrong = 0x7f0800dc;
        public static int ic_zhifubaozhifu = 0x7f0800dd;
    }

    public static final class id {
        private id() {}

        public static int bottomBar = 0x7f090061;
        public static int btnAudioExplain = 0x7f090066;
        public static int btnAudioWelcome = 0x7f090067;
        public static int btnBack = 0x7f090068;
        public static int btnBuiltinPlay = 0x7f090069;
        public static int btnBuiltinUse = 0x7f09006a;
        public static int btnCamera = 0x7f09006b;
        public static int btnChallengeStart = 0x7f09006c;
        public static int btnCloseShare = 0x7f09006d;
        public static int btnFeedback = 0x7f09006e;
        public static int btnFlashStart = 0x7f09006f;
        public static int btnForgetPassword = 0x7f090070;
        public static int btnGoRegister = 0x7f090071;
        public static int btnLogin = 0x7f090072;
        public static int btnLogout = 0x7f090073;
        public static int btnOpenVip = 0x7f090074;
        public static int btnOpt1 = 0x7f090075;
        public static int btnOpt2 = 0x7f090076;
        public static int btnPay = 0x7f090077;
        public static int btnPickPhoto = 0x7f090078;
        public static int btnPrivacyPolicy = 0x7f090079;
        public static int btnRecordHold = 0x7f09007a;
        public static int btnRecordPlay = 0x7f09007b;
        public static int btnRecordSave = 0x7f09007c;
        public static int btnRegister = 0x7f09007d;
        public static int btnReplaySpeak = 0x7f09007e;
        public static int btnRetry = 0x7f09007f;
        public static int btnReviewRound = 0x7f090080;
        public static int btnSearch = 0x7f090081;
        public static int btnSendCode = 0x7f090082;
        public static int btnShare = 0x7f090083;
        public static int btnShutter = 0x7f090084;
        public static int btnSpeak = 0x7f090085;
        public static int btnSpeakForeign = 0x7f090086;
        public static int btnSubmit = 0x7f090087;
        public static int btnTakePhoto = 0x7f090088;
        public static int btnUserAgreement = 0x7f090089;
        public static int btnVip = 0x7f09008a;
        public static int btnVoicePreview = 0x7f09008b;
        public static int btnWelcomeTtsPreview = 0x7f09008c;
        public static int btnWelcomeTtsSave = 0x7f09008d;
        public static int btnWordBook = 0x7f09008e;
        public static int btnWordDrillStart = 0x7f09008f;
        public static int btnWordGame = 0x7f090090;
        public static int btn_back = 0x7f090091;
        public static int btn_close = 0x7f090092;
        public static int btn_forward = 0x7f090093;
        public static int capturedImage = 0x7f090098;
        public static int cardAlipay = 0x7f090099;
        public static int cardHalfYear = 0x7f09009a;
        public static int cardOneMonth = 0x7f09009b;
        public static int cardOneYear = 0x7f09009c;
        public static int cardWechat = 0x7f09009d;
        public static int cbAgreement = 0x7f09009f;
        public static int challengePanel = 0x7f0900a8;
        public static int challengeScroll = 0x7f0900a9;
        public static int chipZoom = 0x7f0900ac;
        public static int container = 0x7f0900b9;
        public static int dividerWordDrill = 0x7f0900da;
        public static int drillScroll = 0x7f0900e3;
        public static int endPanel = 0x7f0900ef;
        public static int etCode = 0x7f0900f4;
        public static int etDrillStartWord = 0x7f0900f5;
        public static int etFeedbackContent = 0x7f0900f6;
        public static int etNewPassword = 0x7f0900f7;
        public static int etPassword = 0x7f0900f8;
        public static int etPhone = 0x7f0900f9;
        public static int etSearch = 0x7f0900fa;
        public static int etUsername = 0x7f0900fb;
        public static int etWelcomeText = 0x7f0900fc;
        public static int filterBar = 0x7f090108;
        public static int filterRow = 0x7f090109;
        public static int flashPanel = 0x7f090110;
        public static int flashScroll = 0x7f090111;
        public static int gameReviewRoot = 0x7f090118;
        public static int gameRoundRoot = 0x7f090119;
        public static int guideOverlay = 0x7f090123;
        public static int headerBar = 0x7f090124;
        public static int itemShareMore = 0x7f09013a;
        public static int itemShareQq = 0x7f09013b;
        public static int itemShareTimeline = 0x7f09013c;
        public static int itemShareWechat = 0x7f09013d;
        public static int itemShareXhs = 0x7f09013e;
        public static int ivAlbum = 0x7f090140;
        public static int ivBack = 0x7f090141;
        public static int ivDisplayArrow = 0x7f090142;
        public static int ivDrillLevelArrow = 0x7f090143;
        public static int ivFlag = 0x7f090144;
        public static int ivFlash = 0x7f090145;
        public static int ivLevelArrow = 0x7f090146;
        public static int ivPosterPreview = 0x7f090147;
        public static int ivResult = 0x7f090148;
        public static int ivResult1 = 0x7f090149;
        public static int ivResult2 = 0x7f09014a;
        public static int ivSpinnerArrow = 0x7f09014b;
        public static int ivSwitchLens = 0x7f09014c;
        public static int ivTimeArrow = 0x7f09014d;
        public static int layoutHistory = 0x7f090152;
        public static int layoutTransEngine = 0x7f090153;
        public static int leftQuestionSpacer = 0x7f090155;
        public static int listContainer = 0x7f09015b;
        public static int llBottomOps = 0x7f09015e;
        public static int llDictSelector = 0x7f09015f;
        public static int llDisplaySelector = 0x7f090160;
        public static int llDrillLevelSelector = 0x7f090161;
        public static int llLevelSelector = 0x7f090162;
        public static int llSearchInput = 0x7f090163;
        public static int llTimeSelector = 0x7f090164;
        public static int loginRoot = 0x7f090165;
        public static int mainPanels = 0x7f090167;
        public static int optsRow = 0x7f0901c6;
        public static int overlayContainer = 0x7f0901c9;
        public static int panelBuiltin = 0x7f0901cc;
        public static int panelRecorded = 0x7f0901cd;
        public static int panelTts = 0x7f0901ce;
        public static int previewView = 0x7f0901de;
        public static int progressBar = 0x7f0901df;
        public static int questionRow = 0x7f0901e2;
        public static int rbDictBing = 0x7f0901e5;
        public static int rbDictCambridge = 0x7f0901e6;
        public static int rbDictIciba = 0x7f0901e7;
        public static int rbDictYoudao = 0x7f0901e8;
        public static int rbTransAzure = 0x7f0901e9;
        public static int rbTransGpt = 0x7f0901ea;
        public static int rbVoiceGbFemale = 0x7f0901eb;
        public static int rbVoiceGbMale = 0x7f0901ec;
        public static int rbVoiceUsFemale = 0x7f0901ed;
        public static int rbVoiceUsMale = 0x7f0901ee;
        public static int rbWelcomeBuiltin = 0x7f0901ef;
        public static int rbWelcomeRecorded = 0x7f0901f0;
        public static int rbWelcomeTts = 0x7f0901f1;
        public static int resultContainer = 0x7f0901f4;
        public static int reviewContent = 0x7f0901f6;
        public static int rgTransEngine = 0x7f0901f7;
        public static int rgVoiceRow1 = 0x7f0901f8;
        public static int rgVoiceRow2 = 0x7f0901f9;
        public static int rgWelcomeMode = 0x7f0901fa;
        public static int root = 0x7f0901ff;
        public static int rootLayout = 0x7f090200;
        public static int rowDrillLevel = 0x7f090202;
        public static int rowDrillStartWord = 0x7f090203;
        public static int rowLevel = 0x7f090204;
        public static int rowTimeRange = 0x7f090205;
        public static int rvList = 0x7f090207;
        public static int scrollContent = 0x7f09020e;
        public static int scrollReview = 0x7f090211;
        public static int scrollView = 0x7f090212;
        public static int snackCard = 0x7f09022b;
        public static int snackIcon = 0x7f09022c;
        public static int snackText = 0x7f09022d;
        public static int spinnerDict = 0x7f090235;
        public static int spinnerDisplayMode = 0x7f090236;
        public static int spinnerDrillLevel = 0x7f090237;
        public static int spinnerLevel = 0x7f090238;
        public static int spinnerResultFilter = 0x7f090239;
        public static int spinnerTimeRange = 0x7f09023a;
        public static int topBar = 0x7f090276;
        public static int tvAgreement = 0x7f090284;
        public static int tvAgreementSectionTitle = 0x7f090285;
        public static int tvAlipayChecked = 0x7f090286;
        public static int tvAudioExplainLabel = 0x7f090287;
        public static int tvAudioWelcomeLabel = 0x7f090288;
        public static int tvBuiltinDesc = 0x7f090289;
        public static int tvChallengeSubtitle = 0x7f09028a;
        public static int tvChallengeTitle = 0x7f09028b;
        public static int tvCountdown = 0x7f09028c;
        public static int tvCurrentAccount = 0x7f09028d;
        public static int tvCurrentExpireLabel = 0x7f09028e;
        public static int tvCurrentExpireValue = 0x7f09028f;
        public static int tvCurrentLevel = 0x7f090290;
        public static int tvDeleteAccount = 0x7f090291;
        public static int tvDict = 0x7f090292;
        public static int tvDictSectionTitle = 0x7f090293;
        public static int tvEmpty = 0x7f090294;
        public static int tvEndScore = 0x7f090295;
        public static int tvEndTime = 0x7f090296;
        public static int tvExpectedExpireLabel = 0x7f090297;
        public static int tvExpectedExpireValue = 0x7f090298;
        public static int tvFeedbackSectionTitle = 0x7f090299;
        public static int tvFlashSubtitle = 0x7f09029a;
        public static int tvFlashTitle = 0x7f09029b;
        public static int tvHalfYearPrice = 0x7f09029c;
        public static int tvInstruction = 0x7f09029d;
        public static int tvLevelLabel = 0x7f09029e;
        public static int tvLoginTitle = 0x7f09029f;
        public static int tvMemberAgreement = 0x7f0902a0;
        public static int tvOneMonthPrice = 0x7f0902a1;
        public static int tvOneYearPrice = 0x7f0902a2;
        public static int tvPageTitle = 0x7f0902a3;
        public static int tvProgress = 0x7f0902a4;
        public static int tvPromptExplain = 0x7f0902a5;
        public static int tvPromptSetting = 0x7f0902a6;
        public static int tvPromptWelcome = 0x7f0902a7;
        public static int tvQuestion = 0x7f0902a8;
        public static int tvRecordStatus = 0x7f0902a9;
        public static int tvRights = 0x7f0902aa;
        public static int tvRightsDetail = 0x7f0902ab;
        public static int tvRightsTitle = 0x7f0902ac;
        public static int tvSettingsLabel = 0x7f0902ad;
        public static int tvSummary = 0x7f0902ae;
        public static int tvTimeLabel = 0x7f0902af;
        public static int tvTip = 0x7f0902b0;
        public static int tvTitle = 0x7f0902b1;
        public static int tvTransEngineTitle = 0x7f0902b2;
        public static int tvVipTitle = 0x7f0902b3;
        public static int tvVoiceSectionTitle = 0x7f0902b4;
        public static int tvWechatChecked = 0x7f0902b5;
        public static int tvWelcomeSectionTitle = 0x7f0902b6;
        public static int tvWordBookLabel = 0x7f0902b7;
        public static int tvWordDrillSubtitle = 0x7f0902b8;
        public static int tvWordDrillTitle = 0x7f0902b9;
        public static int tvWordGameLabel = 0x7f0902ba;
        public static int tv_remark = 0x7f0902bb;
        public static int tv_title = 0x7f0902bc;
        public static int web = 0x7f0902cd;
        public static int wordDrillPanel = 0x7f0902d2;
    }

    public static final class layout {
        private layout() {}

        public static int activity_camera = 0x7f0c001c;
        public static int activity_game = 0x7f0c001d;
        public static int activity_login = 0x7f0c001e;
        public static int activity_main = 0x7f0c001f;
        public static int activity_register = 0x7f0c0020;
        public static int activity_reset_password = 0x7f0c0021;
        public static int activity_vip = 0x7f0c0022;
        public static int activity_vip_pay = 0x7f0c0023;
        public static int activity_webview = 0x7f0c0024;
        public static int activity_wordbook = 0x7f0c0025;
        public static int dialog_share_preview = 0x7f0c0036;
        public static int item_dict_dropdown = 0x7f0c0039;
        public static int layout_game_review = 0x7f0c003a;
        public static int layout_game_round = 0x7f0c003b;
        public static int popup_tip = 0x7f0c0075;
        public static int view_snack_pill = 0x7f0c007a;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0e0000;
    }

    public static final class raw {
        private raw() {}

        public static int ding = 0x7f100000;
        public static int preview_de_female = 0x7f100001;
        public static int preview_de_male = 0x7f100002;
        public static int preview_en_gb_female = 0x7f100003;
        public static int preview_en_gb_male = 0x7f100004;
        public static int preview_en_us_female = 0x7f100005;
        public static int preview_en_us_male = 0x7f100006;
        public static int preview_es_female = 0x7f100007;
        public static int preview_es_male = 0x7f100008;
        public static int preview_fr_female = 0x7f100009;
        public static int preview_fr_male = 0x7f10000a;
        public static int preview_ja_female = 0x7f10000b;
        public static int preview_ja_male = 0x7f10000c;
        public static int preview_ko_female = 0x7f10000d;
        public static int preview_ko_male = 0x7f10000e;
        public static int preview_ru_female = 0x7f10000f;
        public static int preview_ru_male = 0x7f100010;
        public static int preview_zh_female = 0x7f100011;
        public static int preview_zh_male = 0x7f100012;
        public static int welcome_de = 0x7f100013;
        public static int welcome_en = 0x7f100014;
        public static int welcome_es = 0x7f100015;
        public static int welcome_fr = 0x7f100016;
        public static int welcome_ja = 0x7f100017;
        public static int welcome_ko = 0x7f100018;
        public static int welcome_ru = 0x7f100019;
        public static int welcome_zh = 0x7f10001a;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f11001c;
    }

    public static final class style {
        private style() {}

        public static int Base_Theme_Howtospell = 0x7f120059;
        public static int KidTheme = 0x7f120123;
        public static int Theme_Howtospell = 0x7f120229;
        public static int Widget_Kid_Button_NoTint = 0x7f12033f;
        public static int Widget_Kid_MaterialButton_NoTint = 0x7f120340;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f140000;
        public static int data_extraction_rules = 0x7f140001;
        public static int file_paths = 0x7f140002;
    }
}
