/*
 * Last screen of the flow: the go_to_start button calls onAccept(7), and the empty
 * onCreateOptionsMenu override adds no menu items.
 */
package yo.skyeraser.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import yo.skyeraser.R;

public class SkyEraserShareFragment extends SkyEraserBaseFragment implements View.OnClickListener
{
  @Override public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    view.findViewById(R.id.go_to_start).setOnClickListener(this);
  }

  @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    /*Do nothing*/
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    return inflater.inflate(R.layout.share_framgent, container, false);
  }

  @Override protected String getTitle()
  {
    return "Рассказать друзьям";
  }

  @Override public void onClick(View v)
  {
    getOnAcceptListener().onAccept(7);
  }
}
