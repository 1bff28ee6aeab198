/*
 * Binds the views and click handlers of UserServiceActivity and builds intents that launch it,
 * using AndroidAnnotations. onCreate makes this instance's notifier the current one while init_
 * registers the activity as a listener, then restores the previous notifier. Every setContentView
 * overload fires notifyViewChanged, which calls onViewChanged. That method looks up views by id,
 * fills the inherited fields, sends clicks from the section views to the inherited onClick, and
 * ends with initUI. IntentBuilder_ starts the activity from a Context, a platform Fragment or a
 * support Fragment.
 */
package com.obroro.piaoyang.controller.callcenter;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obroro.piaoyang.R;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class UserServiceActivity_
    extends UserServiceActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Owned by this activity; it holds the listeners that were registered while it was the current
     * notifier.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier swaps the static current notifier and returns the old one, so the
        // registration in init_ lands on this instance's notifier rather than a shared one.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        // super.onCreate runs while this notifier is still current, so listeners the superclass
        // registers during onCreate attach to it as well.
        super.onCreate(savedInstanceState);
        // Restoring the previous notifier keeps later registrations by other components off this
        // activity's notifier.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set after the restore, but the override below notifies
        // onViewChangedNotifier_ directly, so view binding still runs here once the views exist.
        setContentView(R.layout.activity_userservice);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifying only after super has set the hierarchy lets findViewById resolve the new
        // views. All three overloads do this, so binding runs whichever form is called.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static UserServiceActivity_ .IntentBuilder_ intent(Context context) {
        return new UserServiceActivity_ .IntentBuilder_(context);
    }

    public static UserServiceActivity_ .IntentBuilder_ intent(Fragment fragment) {
        return new UserServiceActivity_ .IntentBuilder_(fragment);
    }

    public static UserServiceActivity_ .IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new UserServiceActivity_ .IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The casts expect these ids to be a TextView or a LinearLayout in the layout. An id that
        // is absent gives null, and the field is left null.
        mTvStartTime = ((TextView) hasViews.findViewById(R.id.tv_starttime));
        mTvEndTime = ((TextView) hasViews.findViewById(R.id.tv_endtime));
        mTvBikeNo = ((TextView) hasViews.findViewById(R.id.tv_bikeno));
        mLayoutLast = ((LinearLayout) hasViews.findViewById(R.id.layout_last_ride));
        View view_layout_refund = hasViews.findViewById(R.id.layout_refund);
        View view_layout_recharge = hasViews.findViewById(R.id.layout_recharge);
        View view_layout_attention = hasViews.findViewById(R.id.layout_attention);
        View view_layout_riding = hasViews.findViewById(R.id.layout_riding);
        View view_layout_account = hasViews.findViewById(R.id.layout_account);
        View view_layout_appuse = hasViews.findViewById(R.id.layout_appuse);
        View view_layout_others = hasViews.findViewById(R.id.layout_others);
        View view_layout_phone = hasViews.findViewById(R.id.layout_phone);
        View view_tv_need_help = hasViews.findViewById(R.id.tv_need_help);
        View view_viewpager = hasViews.findViewById(R.id.viewpager);
        // Each lookup is checked for null, so a layout may leave out any of these clickable views
        // without throwing. All ten listeners call the same onClick, which must tell them apart by
        // view id.
        if (view_layout_refund!= null) {
            view_layout_refund.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    UserServiceActivity_.this.onClick(view);
                }
            }
            );
        }
        if (view_layout_recharge!= null) {
            view_layout_recharge.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    UserServiceActivity_.this.onClick(view);
                }
            }
            );
        }
        if (view_layout_attention!= null) {
            view_layout_attention.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    UserServiceActivity_.this.onClick(view);
                }
            }
            );
        }
        if (view_layout_riding!= null) {
            view_layout_riding.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    UserServiceActivity_.this.onClick(view);
                }
            }
            );
        }
        if (view_layout_account!= null) {
            view_layout_account.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    UserServiceActivity_.this.onClick(view);
                }
            }
            );
        }
        if (view_layout_appuse!= null) {
            view_layout_appuse.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    UserServiceActivity_.this.onClick(view);
                }
            }
            );
        }
        if (view_layout_others!= null) {
            view_layout_others.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    UserServiceActivity_.this.onClick(view);
                }
            }
            );
        }
        if (view_layout_phone!= null) {
            view_layout_phone.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    UserServiceActivity_.this.onClick(view);
                }
            }
            );
        }
        if (view_tv_need_help!= null) {
            view_tv_need_help.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    UserServiceActivity_.this.onClick(view);
                }
            }
            );
        }
        if (view_viewpager!= null) {
            view_viewpager.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    UserServiceActivity_.this.onClick(view);
                }
            }
            );
        }
        // initUI is called last so that it sees every field assigned above. Because onViewChanged
        // runs on each setContentView, initUI runs again whenever the content view is replaced.
        initUI();
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<UserServiceActivity_ .IntentBuilder_>
    {

        /**
         * At most one of these is set, depending on the constructor used; both stay null when the
         * builder was made from a Context.
         */
        private android.support.v4.app.Fragment fragmentSupport_;
        private Fragment fragment_;

        public IntentBuilder_(Context context) {
            super(context, UserServiceActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), UserServiceActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), UserServiceActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Tries the support fragment first, then the platform fragment, then the context, so
            // the result goes to whichever fragment built the intent.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        Activity activity = ((Activity) context);
                        ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
                    } else {
                        // A non-Activity context cannot receive a result, so the intent is started
                        // plainly and requestCode is dropped.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

    }

}
