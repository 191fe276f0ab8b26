package ca.renbevik.adapt;

public final class R {

    public static final class array {
        public static int fileOptions = 2130903040;
        public static int menuOptions = 2130903041;

        private array() {
        }
    }

    public static final class attr {
        public static int changeFontOnTouch = 2130968743;
        public static int checkable = 2130968747;
        public static int font = 2130969068;
        public static int fontValue = 2130969078;

        private attr() {
        }
    }

    public static final class color {
        public static int color_accent = 2131099695;
        public static int color_black = 2131099696;
        public static int color_btn_background_disabled = 2131099697;
        public static int color_btn_background_regular = 2131099698;
        public static int color_btn_background_selected = 2131099699;
        public static int color_caution_background = 2131099700;
        public static int color_default_background_color = 2131099701;
        public static int color_error = 2131099702;
        public static int color_lightly_visible = 2131099703;
        public static int color_prompt_background = 2131099704;
        public static int color_prompt_input_background = 2131099705;
        public static int color_red_warning_transparent = 2131099706;
        public static int color_success = 2131099707;
        public static int color_text_disabled = 2131099708;
        public static int color_text_innactive_button = 2131099709;
        public static int color_text_regular = 2131099710;
        public static int color_text_selected = 2131099711;
        public static int color_transparent = 2131099712;
        public static int color_white = 2131099713;
        public static int color_window_bar_background_color = 2131099714;
        public static int color_yellow_warning = 2131099715;
        public static int color_yellow_warning_transparent = 2131099716;
        public static int overlay_color = 2131100421;

        private color() {
        }
    }

    public static final class drawable {
        public static int ab_gradient_blue = 2131230760;
        public static int ab_gradient_red = 2131230761;
        public static int ab_gradient_reduced_power_mode = 2131230762;
        public static int bg = 2131230845;
        public static int edit_active_add_icon = 2131230859;
        public static int edit_active_delete_all_icon = 2131230860;
        public static int edit_active_delete_icon = 2131230861;
        public static int edit_active_move_icon = 2131230862;
        public static int edit_active_save_icon = 2131230863;
        public static int edit_active_station_flag_icon = 2131230864;
        public static int edit_add_concept_graphic = 2131230865;
        public static int edit_delete_enter_warning = 2131230866;
        public static int edit_deleteall_enter_warning = 2131230867;
        public static int edit_home_station_icon = 2131230868;
        public static int edit_inactive_add_icon = 2131230869;
        public static int edit_inactive_delete_all_icon = 2131230870;
        public static int edit_inactive_delete_icon = 2131230871;
        public static int edit_inactive_move_icon = 2131230872;
        public static int edit_inactive_save_icon = 2131230873;
        public static int edit_innactive_station_flag_icon = 2131230874;
        public static int edit_intro_warning_small_yellow_icon = 2131230875;
        public static int edit_intro_warning_white_icon = 2131230876;
        public static int edit_move_concept_graphic = 2131230877;
        public static int fl_background_style = 2131230878;
        public static int fl_text_color = 2131230879;
        public static int help_circle = 2131230880;
        public static int ic_adas = 2131230881;
        public static int ic_directory = 2131230891;
        public static int ic_error = 2131230892;
        public static int ic_exit = 2131230893;
        public static int ic_file = 2131230894;
        public static int ic_launcher = 2131230896;
        public static int ic_music = 2131230904;
        public static int ic_navigation_check = 2131230905;
        public static int ic_next = 2131230906;
        public static int ic_parent = 2131230907;
        public static int ic_pause = 2131230908;
        public static int ic_pdf = 2131230909;
        public static int ic_picture = 2131230910;
        public static int ic_play = 2131230911;
        public static int ic_previous = 2131230912;
        public static int ic_refresh = 2131230913;
        public static int ic_video = 2131230915;
        public static int ic_zip = 2131230916;
        public static int info_btn_rounded_background = 2131230918;
        public static int info_btn_rounded_background_no_transparency = 2131230919;
        public static int info_cycle_count_icon = 2131230920;
        public static int info_cycle_rounded_background = 2131230921;
        public static int info_technical_support_icon = 2131230922;
        public static int info_video_tutorials_icon = 2131230923;
        public static int info_website_icon = 2131230924;
        public static int left_menu_active_bypass_icon = 2131230925;
        public static int left_menu_active_edit_icon = 2131230926;
        public static int left_menu_active_info_icon = 2131230927;
        public static int left_menu_active_pendant_icon = 2131230928;
        public static int left_menu_active_presets_icon = 2131230929;
        public static int left_menu_active_reset_icon = 2131230930;
        public static int left_menu_inactive_bypass_icon = 2131230931;
        public static int left_menu_inactive_edit_icon = 2131230932;
        public static int left_menu_inactive_info_icon = 2131230933;
        public static int left_menu_inactive_pendant_icon = 2131230934;
        public static int left_menu_inactive_presets_icon = 2131230935;
        public static int left_menu_inactive_reset_icon = 2131230936;
        public static int pendant_bg_v2 = 2131231009;
        public static int pendant_btn_selector = 2131231010;
        public static int position_tv_delete_background = 2131231011;
        public static int presets_as_icon_active = 2131231012;
        public static int presets_aspresets_icon_inactive = 2131231013;
        public static int presets_custompresets_icon_active = 2131231014;
        public static int presets_custompresets_icon_inactive = 2131231015;
        public static int receive_progress_bar_layout = 2131231016;
        public static int reset_redupflag_icon = 2131231017;
        public static int seat_icon = 2131231018;
        public static int signal_cellular_0_bar = 2131231019;
        public static int signal_cellular_1_bar = 2131231020;
        public static int signal_cellular_2_bar = 2131231021;
        public static int signal_cellular_3_bar = 2131231022;
        public static int signal_cellular_4_bar = 2131231023;
        public static int signal_cellular_nodata = 2131231024;
        public static int small_border_background = 2131231025;
        public static int startup_icon_v2 = 2131231026;
        public static int startup_screen_v2 = 2131231027;
        public static int status_bar_adapt_folio_icon = 2131231028;
        public static int status_bar_logo_icon_v2 = 2131231029;
        public static int style_motor_btn_action = 2131231030;
        public static int style_motor_btn_innactive = 2131231031;
        public static int title_tv_background = 2131231033;

        private drawable() {
        }
    }

    public static final class id {
        public static int BTList = 2131296259;
        public static int CAIV = 2131296260;
        public static int CATV = 2131296261;
        public static int DialogMainMessage = 2131296263;
        public static int IncludeActionButtons = 2131296265;
        public static int IncludeImageExplanation = 2131296266;
        public static int IncludeMotorButtons = 2131296267;
        public static int Next = 2131296270;
        public static int PlayPause = 2131296271;
        public static int Previous = 2131296272;
        public static int SaveLayout = 2131296278;
        public static int action_bar_title = 2131296321;
        public static int barView = 2131296355;
        public static int btn1 = 2131296363;
        public static int btnAccept = 2131296364;
        public static int btnAction1 = 2131296365;
        public static int btnAction2 = 2131296366;
        public static int btnAction3 = 2131296367;
        public static int btnAdd = 2131296368;
        public static int btnBackward = 2131296369;
        public static int btnBlankPoint = 2131296370;
        public static int btnCancel = 2131296371;
        public static int btnConfigurationConsole = 2131296372;
        public static int btnConnect = 2131296373;
        public static int btnDecline = 2131296374;
        public static int btnDelete = 2131296375;
        public static int btnDeleteAll = 2131296376;
        public static int btnDiagnostic = 2131296377;
        public static int btnDown = 2131296378;
        public static int btnExit = 2131296379;
        public static int btnForward = 2131296380;
        public static int btnGetLogs = 2131296381;
        public static int btnGoToSettings = 2131296382;
        public static int btnHelp = 2131296383;
        public static int btnInward = 2131296384;
        public static int btnMove = 2131296385;
        public static int btnMoveLayout = 2131296386;
        public static int btnOutward = 2131296387;
        public static int btnPivot = 2131296388;
        public static int btnPresetGoInfo = 2131296389;
        public static int btnQuit = 2131296390;
        public static int btnReadyForShippingApp = 2131296391;
        public static int btnReadyForShippingLink = 2131296392;
        public static int btnResetMaintenance = 2131296393;
        public static int btnSave = 2131296394;
        public static int btnScan = 2131296395;
        public static int btnSyncMotors = 2131296396;
        public static int btnTilt = 2131296397;
        public static int btnTravel = 2131296398;
        public static int btnUp = 2131296399;
        public static int btnUpdateLink = 2131296400;
        public static int btnWatchTutorial = 2131296401;
        public static int btn_cancel = 2131296402;
        public static int btn_save = 2131296403;
        public static int cbSendByEmail = 2131296406;
        public static int controlsLayout = 2131296429;
        public static int cycleView = 2131296437;
        public static int deleteLayoutMain = 2131296443;
        public static int details = 2131296450;
        public static int editActionsContainer = 2131296469;
        public static int editAddMove = 2131296470;
        public static int editMainContent = 2131296471;
        public static int editViewFlipper = 2131296472;
        public static int editWindowBar = 2131296473;
        public static int etCommand = 2131296483;
        public static int etPassword = 2131296484;
        public static int fileIcon = 2131296489;
        public static int headerLayout = 2131296512;
        public static int homeViewFlipper = 2131296518;
        public static int iconCompanyPresets = 2131296521;
        public static int iconCustomPresets = 2131296522;
        public static int imageView = 2131296528;
        public static int imageView1 = 2131296529;
        public static int imgLogo = 2131296530;
        public static int inButtonA = 2131296531;
        public static int inButtonB = 2131296532;
        public static int inButtonC = 2131296533;
        public static int incActionButtons = 2131296534;
        public static int includeTextCompanyPresets = 2131296535;
        public static int includeTextComponent = 2131296536;
        public static int includeTextCustomPresets = 2131296537;
        public static int infoBootloadLayout = 2131296540;
        public static int infoConfigurationConsoleLayout = 2131296541;
        public static int infoDiagnostic = 2131296542;
        public static int infoLinkManagementLayout = 2131296543;
        public static int infoMainContent = 2131296544;
        public static int infoViewFlipper = 2131296545;
        public static int info_video_bar_tutorial_ENDUSER = 2131296546;
        public static int info_video_bar_tutorial_LINKIT = 2131296547;
        public static int ivCyleIcon = 2131296552;
        public static int ivFlag = 2131296553;
        public static int ivIcon = 2131296554;
        public static int ivSignal = 2131296555;
        public static int ivTutorial = 2131296556;
        public static int ivTutorialExplain = 2131296557;
        public static int lLayoutInfoLink = 2131296560;
        public static int layout_centered_space = 2131296563;
        public static int linkDisconnected = 2131296570;
        public static int listFiles = 2131296571;
        public static int llCollapsibleContent = 2131296574;
        public static int llactionButtons = 2131296575;
        public static int loadingPanel = 2131296576;
        public static int menuCurrentPreset = 2131296602;
        public static int menuLinkInfo = 2131296603;
        public static int menuTryReconnect = 2131296604;
        public static int motorLayout = 2131296615;
        public static int nameEditText = 2131296640;
        public static int nameTextView = 2131296641;
        public static int outButtonD = 2131296672;
        public static int outButtonE = 2131296673;
        public static int outButtonF = 2131296674;
        public static int password_required_dialog_btnOK = 2131296683;
        public static int pivot_column = 2131296690;
        public static int prgBar = 2131296694;
        public static int progressBar = 2131296695;
        public static int relativeLayout1 = 2131296701;
        public static int sendProgressBar = 2131296733;
        public static int spaceCenter = 2131296745;
        public static int station_column = 2131296763;
        public static int supportView = 2131296768;
        public static int svScroller = 2131296769;
        public static int table_layout = 2131296771;
        public static int technicalView = 2131296785;
        public static int textViewLink = 2131296793;
        public static int tilt_column = 2131296803;
        public static int titles = 2131296808;
        public static int toggleBtn7 = 2131296810;
        public static int toggleBtn9 = 2131296811;
        public static int travel_column = 2131296825;
        public static int tv1 = 2131296827;
        public static int tv2 = 2131296828;
        public static int tvBackgroundRed = 2131296829;
        public static int tvCaution = 2131296830;
        public static int tvCautionMessage = 2131296831;
        public static int tvConfigurationConsole = 2131296832;
        public static int tvDeviceName = 2131296833;
        public static int tvDivider = 2131296834;
        public static int tvEmptyState = 2131296835;
        public static int tvHeader = 2131296836;
        public static int tvLastLog = 2131296837;
        public static int tvMainText = 2131296838;
        public static int tvPosition = 2131296839;
        public static int tvPositionInformativeText = 2131296840;
        public static int tvProgression = 2131296841;
        public static int tvRawData = 2131296842;
        public static int tvRightInfo = 2131296843;
        public static int tvSubText = 2131296844;
        public static int tvTitle = 2131296845;
        public static int tvTitleInformativeText = 2131296846;
        public static int tvTitleInformativeValue = 2131296847;
        public static int txt_filename = 2131296848;
        public static int uploadProgressBar = 2131296853;
        public static int videoView = 2131296855;
        public static int videoView1 = 2131296856;
        public static int videoViewSeekBar = 2131296857;
        public static int viewBtnCompanyPresets = 2131296858;
        public static int viewBtnCustomPresets = 2131296859;
        public static int viewSuperUserBar = 2131296860;
        public static int websiteView = 2131296868;
        public static int window_bar_separator = 2131296869;

        private id() {
        }
    }

    public static final class layout {
        public static int action_buttons_layout = 2131492892;
        public static int actionbar_btn_preset = 2131492893;
        public static int big_warning_pop_up = 2131492896;
        public static int bluetooth_popup = 2131492897;
        public static int custom_action_bar = 2131492898;
        public static int custom_adapter_layout = 2131492899;
        public static int delete_layout = 2131492901;
        public static int delete_layout_main_content = 2131492902;
        public static int diagnostic_layout = 2131492918;
        public static int download_activity = 2131492919;
        public static int edit_action_buttons_layout = 2131492920;
        public static int edit_bypass_reset_layout = 2131492921;
        public static int edit_layout = 2131492922;
        public static int edit_new_layout = 2131492923;
        public static int edit_superuser_bar = 2131492924;
        public static int fragment_layout = 2131492925;
        public static int info_bar_layout = 2131492928;
        public static int info_cycle_bar = 2131492929;
        public static int info_layout = 2131492930;
        public static int info_layout_flip = 2131492931;
        public static int info_link_bar = 2131492932;
        public static int info_link_management_configuration_console = 2131492933;
        public static int info_link_management_layout = 2131492934;
        public static int info_list_text_component = 2131492935;
        public static int info_support_bar = 2131492936;
        public static int info_video_bar = 2131492937;
        public static int info_website_bar = 2131492938;
        public static int link_cable_undetected = 2131492939;
        public static int list_item = 2131492940;
        public static int list_item_bluetooth = 2131492941;
        public static int list_item_white_text = 2131492942;
        public static int motor_buttons_layout = 2131492962;
        public static int motors_window_img_group = 2131492963;
        public static int motors_window_layout = 2131492964;
        public static int password_required_dialog_layout = 2131493003;
        public static int pendant_layout = 2131493004;
        public static int presets_layout = 2131493005;
        public static int receive_log_layout = 2131493006;
        public static int upload_dialog_advanced = 2131493011;
        public static int upload_dialog_new = 2131493012;
        public static int video_player_layout = 2131493013;
        public static int warning_double_check_layout = 2131493014;
        public static int window_bar_layout = 2131493015;

        private layout() {
        }
    }

    public static final class menu {
        public static int actionmenu = 2131623936;

        private menu() {
        }
    }

    public static final class raw {
        public static int changelog = 2131755008;
        public static int pre_release_changelog = 2131755009;

        private raw() {
        }
    }

    public static final class string {
        public static int ARGS_ACTIVE_STATION = 2131820544;
        public static int ARGS_DIM_AMMOUNT = 2131820545;
        public static int ARGS_HEIGHT = 2131820546;
        public static int ARGS_INPUT_TYPE = 2131820547;
        public static int ARGS_MODAL = 2131820548;
        public static int ARGS_POS_X = 2131820549;
        public static int ARGS_POS_Y = 2131820550;
        public static int ARGS_TOTAL_STATION = 2131820551;
        public static int ARGS_WIDTH = 2131820552;
        public static int ARGS_WINDOW_TYPE = 2131820553;
        public static int ARGS_WINDOW_TYPE_ADD_DCHECK = 2131820554;
        public static int ARGS_WINDOW_TYPE_ADD_WARNING = 2131820555;
        public static int ARGS_WINDOW_TYPE_BIG_WARNING_APP_NOT_PREVIOUSLY_BOOTED = 2131820556;
        public static int ARGS_WINDOW_TYPE_BIG_WARNING_APP_NOT_PREVIOUSLY_BOOTED_ACCEPT_ENABLED = 2131820557;
        public static int ARGS_WINDOW_TYPE_BIG_WARNING_EDIT = 2131820558;
        public static int ARGS_WINDOW_TYPE_BIG_WARNING_LINK_DEPRECATED = 2131820559;
        public static int ARGS_WINDOW_TYPE_BIG_WARNING_LINK_REDUCED_POWER_MODE = 2131820560;
        public static int ARGS_WINDOW_TYPE_BIG_WARNING_LINK_UPDATE = 2131820561;
        public static int ARGS_WINDOW_TYPE_BIG_WARNING_PRESET = 2131820562;
        public static int ARGS_WINDOW_TYPE_BYPASS_WARNING = 2131820563;
        public static int ARGS_WINDOW_TYPE_FOLIO_WARNING = 2131820564;
        public static int ARGS_WINDOW_TYPE_MOVE_DCHECK = 2131820565;
        public static int ARGS_WINDOW_TYPE_MOVE_WARNING = 2131820566;
        public static int ARGS_WINDOW_TYPE_RESET_DCHECK = 2131820567;
        public static int ARGS_WINDOW_TYPE_RESET_WARNING = 2131820568;
        public static int Accept = 2131820569;
        public static int AdaptBootloaderFolder = 2131820570;
        public static int AdaptFolder = 2131820571;
        public static int AdaptFolioIcon = 2131820572;
        public static int AdaptLogs = 2131820573;
        public static int AdaptPresetsFolderCompany = 2131820574;
        public static int AdaptPresetsFolderCustom = 2131820575;
        public static int Add = 2131820576;
        public static int All_Logs_Received = 2131820577;
        public static int App_Shared_Prefs = 2131820578;
        public static int App_Shared_Prefs_Console_Passwords = 2131820579;
        public static int App_Title = 2131820580;
        public static int BTN_Configuration_Console = 2131820581;
        public static int BTN_Diagnostic = 2131820582;
        public static int BTN_Ready_For_Shipping_APP = 2131820583;
        public static int BTN_Ready_For_Shipping_LINK = 2131820584;
        public static int Backward = 2131820585;
        public static int BlankPointEnd = 2131820586;
        public static int BlankPointStart = 2131820587;
        public static int BypassPositionInfo = 2131820588;
        public static int CAUTION = 2131820589;
        public static int Cancel = 2131820590;
        public static int Confirm = 2131820591;
        public static int ConfirmReset = 2131820592;
        public static int Connecting = 2131820593;
        public static int CycleInfo = 2131820594;
        public static int CycleTitle = 2131820595;
        public static int DONE = 2131820596;
        public static int Decline = 2131820597;
        public static int DefaultTextViewData = 2131820598;
        public static int Delete = 2131820599;
        public static int DeleteAll = 2131820600;
        public static int Down = 2131820601;
        public static int ERROR_CONNECTION_FAILED = 2131820602;
        public static int ERROR_CORRUPTED_LINK_OR_DISCONNECTED = 2131820603;
        public static int ERROR_NO_RESPONSE = 2131820604;
        public static int ERROR_POLLING = 2131820605;
        public static int ERROR_PURGE = 2131820606;
        public static int ERROR_READING_PROCESS = 2131820607;
        public static int ERROR_RESPONSE = 2131820608;
        public static int ERROR_WRITING = 2131820609;
        public static int EditPositionInfo = 2131820610;
        public static int Enter_name_hint = 2131820611;
        public static int Exit_Button = 2131820612;
        public static int File_Icon = 2131820613;
        public static int Flag_Icon = 2131820614;
        public static int Forward = 2131820615;
        public static int GetLog = 2131820616;
        public static int Homing = 2131820617;
        public static int Info_Adapter_Icon = 2131820618;
        public static int Inward = 2131820619;
        public static int LINKInfo = 2131820620;
        public static int LINKTitle = 2131820621;
        public static int LINK_Logo = 2131820622;
        public static int LINK_Management = 2131820623;
        public static int LastLog = 2131820624;
        public static int Length7 = 2131820625;
        public static int Length9 = 2131820626;
        public static int Light_Font = 2131820627;
        public static int LinkDeprecatedModeTitle = 2131820628;
        public static int Link_Bluetooth = 2131820629;
        public static int Link_Icon = 2131820630;
        public static int Link_Info = 2131820631;
        public static int Load = 2131820632;
        public static int MISC_Button_OK = 2131820633;
        public static int Medium_Font = 2131820634;
        public static int Move = 2131820635;
        public static int NextStation = 2131820636;
        public static int Next_Button = 2131820637;
        public static int NoPositionInfo = 2131820638;
        public static int Outward = 2131820639;
        public static int PASSWORD_VALID_FOR_THE_DAY = 2131820640;
        public static int PLAY_ALL_FIRST_OPEN = 2131820641;
        public static int PasswordRequiredTitle = 2131820642;
        public static int Pendant_Image = 2131820643;
        public static int Pendant_Remote = 2131820644;
        public static int Pivot = 2131820645;
        public static int Play_Pause_Button = 2131820646;
        public static int PreviousStation = 2131820647;
        public static int Previous_Button = 2131820648;
        public static int Quit = 2131820649;
        public static int ReceivingLogs = 2131820650;
        public static int ReducedPowerModeAuto = 2131820651;
        public static int ReducedPowerModeEndSequence = 2131820652;
        public static int ReducedPowerModeManual = 2131820653;
        public static int ReducedPowerModeStartEndSequence = 2131820654;
        public static int ReducedPowerModeStartSequence = 2131820655;
        public static int ResetMaintenance = 2131820656;
        public static int ResetPositionInfo = 2131820657;
        public static int Save = 2131820658;
        public static int Send_Command = 2131820659;
        public static int Send_Preset_To_Adapt_Solutions = 2131820660;
        public static int SetBlankPoints = 2131820661;
        public static int Start_LINK = 2131820662;
        public static int StorageDisabled = 2131820663;
        public static int SuperUserModeTitle = 2131820664;
        public static int SuperUserPassword = 2131820665;
        public static int Support_Icon = 2131820666;
        public static int Sync_Motors = 2131820667;
        public static int TechInfo = 2131820668;
        public static int TechTitle = 2131820669;
        public static int Tilt = 2131820670;
        public static int TitleAdd = 2131820671;
        public static int TitleBypass = 2131820672;
        public static int TitleDelete = 2131820673;
        public static int TitleDeleteAll = 2131820674;
        public static int TitleDiagnostic = 2131820675;
        public static int TitleEdit = 2131820676;
        public static int TitleInfo = 2131820677;
        public static int TitleMove = 2131820678;
        public static int TitleReset = 2131820679;
        public static int Travel = 2131820680;
        public static int Try_Reconnect = 2131820681;
        public static int TutoInfo = 2131820682;
        public static int TutoTitle = 2131820683;
        public static int Tutorial_Image = 2131820684;
        public static int Up = 2131820685;
        public static int UpdateLink = 2131820686;
        public static int VERY_IMPORTANT = 2131820687;
        public static int Videos_Icon = 2131820688;
        public static int WarningIconToText = 2131820689;
        public static int WarningIconToTextBig = 2131820690;
        public static int Warning_Explanation_Image = 2131820691;
        public static int WasAppPreviouslyBooted = 2131820692;
        public static int WatchTutorial = 2131820693;
        public static int WebInfo = 2131820694;
        public static int WebTitle = 2131820695;
        public static int XLight_Font = 2131820696;
        public static int app_name = 2131820725;
        public static int buttonGetCycles = 2131820733;
        public static int buttonReset = 2131820734;
        public static int buttonUpload = 2131820735;
        public static int changelog_full_title = 2131820743;
        public static int changelog_ok_button = 2131820744;
        public static int changelog_show_full = 2131820745;
        public static int changelog_title = 2131820746;
        public static int menu_CurrentPreset = 2131820797;
        public static int supportNumber = 2131820872;
        public static int tech_mail = 2131820873;
        public static int title_activity_exiter = 2131820874;
        public static int video_enduser = 2131820875;
        public static int video_linkit = 2131820876;
        public static int webUrl = 2131820877;

        private string() {
        }
    }

    public static final class style {
        public static int MyActionBar = 2131886396;
        public static int MyActionBarTitleText = 2131886397;
        public static int MyDialogTheme = 2131886398;
        public static int MyTheme = 2131886399;
        public static int style_text_disabled = 2131887216;
        public static int style_text_normal = 2131887217;
        public static int style_text_selected = 2131887218;

        private style() {
        }
    }

    public static final class styleable {
        public static int[] ca_renbevik_adapt_CheckableRelativeLayout = {2130968747};
        public static int ca_renbevik_adapt_CheckableRelativeLayout_checkable;
        public static int[] ca_renbevik_adapt_FontableButton = {2130968743, 2130969068};
        public static int ca_renbevik_adapt_FontableButton_changeFontOnTouch;
        public static int ca_renbevik_adapt_FontableButton_font = 1;
        public static int[] ca_renbevik_adapt_FontableCheckedTextView = {2130968743, 2130969068};
        public static int ca_renbevik_adapt_FontableCheckedTextView_changeFontOnTouch;
        public static int ca_renbevik_adapt_FontableCheckedTextView_font = 1;
        public static int[] ca_renbevik_adapt_FontableTextView = {2130968743, 2130969068};
        public static int ca_renbevik_adapt_FontableTextView_changeFontOnTouch;
        public static int ca_renbevik_adapt_FontableTextView_font = 1;

        private styleable() {
        }
    }

    public static final class xml {
        public static int filepaths = 2132017152;
        public static int network_security_config = 2132017153;

        private xml() {
        }
    }

    private R() {
    }
}
