/*
 * Reads the account list once at construction through AccountUtils, and stores or reads a custom
 * app id under the preference key app.id.custom through Preferences, using the application context
 * kept at construction.
 */
package com.sdk.core;

import android.accounts.Account;
import android.content.Context;

import com.sdk.core.util.Logger;
import com.sdk.core.util.Preferences;

import java.util.Collections;
import java.util.List;

final class AppAccountInfo
{
  private Context context;
  private List<Account> accounts;

  protected AppAccountInfo(Context context)
  {
    if(null == context)
    {
      throw new NullPointerException("Null context");
    }

    this.context = context.getApplicationContext();

    try
    {
      this.accounts = AccountUtils.getAccounts(context.getApplicationContext());
    }
    catch(Exception e)
    {
      // On failure the error is only logged and accounts stays null, so getAccounts then returns
      // null.
      Logger.error("Error while retreiving account list", e);
    }
  }

  public List<Account> getAccounts()
  {
    // A read-only view keeps callers from changing the stored list.
    return (this.accounts == null) ? null : Collections.unmodifiableList(this.accounts);
  }

  // A null id removes the stored custom app id.
  public void setCustomAppId(String id)
  {
    if(id != null)
    {
      Preferences.getInstance(this.context).putString("app.id.custom", id, true);
    }
    else
    {
      Preferences.getInstance(this.context).remove("app.id.custom");
    }
  }

  public String getCustomAppId()
  {
    return Preferences.getInstance(this.context).getString("app.id.custom");
  }
}
