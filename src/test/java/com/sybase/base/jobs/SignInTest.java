package com.sybase.base.jobs;

import com.sybase.base.AppTest;
import com.sybase.base.activities.InternalTab_Screen;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SignInTest extends AppTest {
	@Test
	public void signsInWithPasswordAndOpensTheChosenTab() {
		InternalTab_Screen tabs = signIn(1, "alice", "Sunny#Day42");
		assertEquals("TAB-BILLPAY", ((android.widget.TabHost) tabs.findViewById(android.R.id.tabhost)).getCurrentTabTag());
	}
}
