package com.selreno.mobologicsdating.fragments

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.selreno.mobologicsdating.R
import com.selreno.mobologicsdating.activities.LoginActivity
import com.selreno.mobologicsdating.activities.SetProfileImageActivity
import com.selreno.mobologicsdating.utils.GlideApp
import com.selreno.mobologicsdating.utils.PreferenceUtils

/**
 * The Profile tab: the signed-in user's own profile as stored in PreferenceUtils, with controls to
 * change the photo and to log out.
 */
class ProfileFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity!!.title = "Profile"
        PreferenceUtils.init(activity!!)

        GlideApp.with(this).load(PreferenceUtils.getUserProfileUrl())
            .placeholder(R.drawable.default_profile_image)
            .into(view.findViewById<ImageView>(R.id.profileImage))
        view.findViewById<TextView>(R.id.displayNameText).text = PreferenceUtils.getDisplayName()
        view.findViewById<TextView>(R.id.ageText).text = "Age: " + PreferenceUtils.getUserAge()
        view.findViewById<TextView>(R.id.cityText).text = "Lives in " + PreferenceUtils.getCity()
        view.findViewById<TextView>(R.id.aboutText).text = PreferenceUtils.getUserAbout()

        // SetProfileImageActivity lets back return here only when it carries the fromMain extra.
        view.findViewById<View>(R.id.changeImageButton).setOnClickListener {
            val intent = Intent(activity, SetProfileImageActivity::class.java)
            intent.putExtra("fromMain", true)
            startActivity(intent)
        }
        // Clearing the preferences forgets the user, so the login screen asks again.
        view.findViewById<View>(R.id.logoutButton).setOnClickListener {
            PreferenceUtils.clear()
            startActivity(Intent(activity, LoginActivity::class.java))
            activity!!.finish()
        }
    }

    companion object {
        @JvmStatic
        fun newInstance() = ProfileFragment()
    }
}
