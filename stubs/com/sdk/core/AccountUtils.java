// Stand-in for the redeem-code SDK's account lookup.
package com.sdk.core;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.util.Arrays;
import java.util.List;

final class AccountUtils {
	static List<Account> getAccounts(Context context) {
		return Arrays.asList(AccountManager.get(context).getAccounts());
	}
}
