/*
 * Offers login and registration entries; each first calls the subclass's plyerNeedStop and then
 * opens AccountActivity with MODE_LOGIN or MODE_REGISTER. onCreateView must find both views before
 * setOnClikListener attaches the handlers.
 */
package com.melsatra.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melsatra.activity.account.AccountActivity;
import com.ppvue.R;

public abstract class LoginOrRegFragment extends Fragment {
    View loginView ;
    View registerView ;
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fg_login_regist ,null);
        loginView = v.findViewById(R.id.to_login);
        registerView = v.findViewById(R.id.to_reqister);

        setOnClikListener();
        return v ;
    }

    /**
     * The mode is the only value sent, under the key account_mode.
     */
    private void gotToWelcomActivity(int mode){
        Intent it = new Intent(getActivity(), AccountActivity.class);
        it.putExtra("account_mode", mode);
        startActivity(it);
    }

    public  void setOnClikListener(){
        loginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                plyerNeedStop();
                gotToWelcomActivity(AccountActivity.MODE_LOGIN);
            }
        });
        registerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                plyerNeedStop();
                gotToWelcomActivity(AccountActivity.MODE_REGISTER);
            }
        });
    }
    /**
     * Subclasses stop their playback here; it runs before the account screen opens.
     */
    public abstract void  plyerNeedStop();
}
