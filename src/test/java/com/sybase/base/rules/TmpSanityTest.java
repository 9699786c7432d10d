package com.sybase.base.rules;

import android.content.Intent;
import com.sybase.base.AppTest;
import com.sybase.base.activities.MainMenu_Screen;
import org.junit.Test;
import static org.junit.Assert.assertNull;

public class TmpSanityTest extends AppTest {
	@Test
	public void undeclared() {
		MainMenu_Screen a = launch(MainMenu_Screen.class, new Intent());
		assertNull(a.getPackageManager().resolveActivity(new Intent(a, com.sybase.base.common.BaseFragmentActivity.class), 0));
	}
}
