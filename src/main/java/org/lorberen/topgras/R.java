package org.lorberen.topgras;

public final class R {
	public static final class attr {
	}
	public static final class drawable {
		public static final int ic_launcher = 0x7f020000;
		public static final int ic_menu_denounce = 0x7f020001;
		public static final int ic_menu_login = 0x7f020002;
		public static final int ic_menu_refresh = 0x7f020003;
		public static final int icon = 0x7f020004;
	}
	public static final class id {
		public static final int DelateMenuItem = 0x7f060015;
		public static final int LoginButton = 0x7f060009;
		public static final int LoginLabel = 0x7f060004;
		public static final int LoginMenuItem = 0x7f060013;
		public static final int LoginTextBox = 0x7f060005;
		public static final int LogoutButton = 0x7f06000a;
		public static final int PasswordLabel = 0x7f060006;
		public static final int PasswordTextBox = 0x7f060007;
		public static final int QuoteText = 0x7f060011;
		public static final int QuotesList = 0x7f06000f;
		public static final int RefreshMenuItem = 0x7f060014;
		public static final int RememberMeCB = 0x7f060008;
		public static final int authorSpinner = 0x7f060000;
		public static final int counterText = 0x7f060012;
		public static final int delateButton = 0x7f060003;
		public static final int headerText = 0x7f060010;
		public static final int linearLayout1 = 0x7f06000b;
		public static final int loginNeededInfo = 0x7f060002;
		public static final int progressBar = 0x7f06000c;
		public static final int quoteTextArea = 0x7f060001;
		public static final int remainingVotesLabel = 0x7f06000d;
		public static final int votesCount = 0x7f06000e;
	}
	public static final class layout {
		public static final int delate = 0x7f030000;
		public static final int login = 0x7f030001;
		public static final int main = 0x7f030002;
		public static final int quoterow = 0x7f030003;
	}
	public static final class menu {
		public static final int menu = 0x7f050000;
	}
	public static final class string {
		public static final int RemainingVotes = 0x7f040002;
		public static final int action_login = 0x7f040007;
		public static final int app_name = 0x7f040001;
		public static final int delate = 0x7f040008;
		public static final int hello = 0x7f040000;
		public static final int login = 0x7f040003;
		public static final int loginNeeded = 0x7f04000c;
		public static final int login_to_vote = 0x7f04000b;
		public static final int logout = 0x7f040009;
		public static final int ok = 0x7f040006;
		public static final int password = 0x7f040004;
		public static final int refresh = 0x7f04000a;
		public static final int remember_me = 0x7f040005;
	}
}
