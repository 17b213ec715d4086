/*
 * onViewCreated builds the presenter with one interactor per kind of entry, then asks it to fill
 * the screen. The presenter calls back through LoginContract.View, and showLogin turns its models
 * into the list adapter's data. While its view exists, the fragment is also registered in
 * RemoteV4Repository's shared listener set; on a successful member authentication it asks the root
 * activity to replace it. The other view callbacks start an intent: a browser, a mail client, the
 * SSO login activity, or a purchase restore.
 */
package com.evdarix.mlks.module.login

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evdarix.dependencyinjection.repository.remoteV4.RemoteV4Repository
import com.evdarix.lib.mlkc.model.authentication.LoginMethod
import com.evdarix.lib.mlkc.operations.base.KCOperation
import com.evdarix.lib.mlkc.operations.base.KcOperationStatus
import com.evdarix.mlks.R
import com.evdarix.mlks.core.KSApplication
import com.evdarix.mlks.module.base.KSFragment
import com.evdarix.mlks.module.login.contract.LoginContract
import com.evdarix.mlks.module.login.interactors.LoginExternalInteractor
import com.evdarix.mlks.module.login.interactors.LoginGoogleInteractor
import com.evdarix.mlks.module.login.interactors.LoginMailInteractor
import com.evdarix.mlks.module.login.interactors.LoginManageAccountInteractor
import com.evdarix.mlks.module.login.interactors.LoginSupportInteractor
import com.evdarix.mlks.module.login.items.LoginAdapter
import com.evdarix.mlks.module.login.items.LoginLinkItem
import com.evdarix.mlks.module.login.items.LoginMailItem
import com.evdarix.mlks.module.login.items.LoginSectionItem
import com.evdarix.mlks.module.login.models.LoginItemModel
import com.evdarix.mlks.module.login.models.LoginLinkItemModel
import com.evdarix.mlks.module.login.models.LoginMailItemModel
import com.evdarix.mlks.module.login.models.LoginSectionItemModel
import com.evdarix.mlks.module.login.presenter.LoginPresenter
import com.evdarix.mlks.module.login.usecase.LoginUseCase
import com.evdarix.mlks.utils.RestoreUtils
import com.evdarix.networking.v4.model.dto.base.NetworkResponseV4

/**
 * The login screen: the list the presenter builds (form, external account, Google, account
 * management, support). Once the member is authenticated it gives way to the account screen.
 */
class KSLoginFragment : KSFragment(), LoginContract.View, RemoteV4Repository.APIRequestListener {

    /**
     * Created again each time the view is created. Reading it before the first onViewCreated
     * throws, because it is lateinit.
     */
    lateinit var presenter: LoginPresenter
    /**
     * Set to null in onDestroyView, so the fragment keeps no view after it is gone. showLogin then
     * does nothing.
     */
    private var recyclerView: RecyclerView? = null

    override fun getTitle(ctx: Context): String = ctx.getString(R.string.ks_login_title)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.login_fragment, container, false)
        recyclerView = view.findViewById<RecyclerView>(R.id.login_recycler_view).apply {
            layoutManager = LinearLayoutManager(context)
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity = rootActivity
        // The repositories come from the application's dependency holder. The cast fails if the
        // application is not a KSApplication.
        val dependencies = (activity.application as KSApplication).dependencies
        val authConfiguration = mConfiguration.authConfiguration
        presenter = LoginPresenter(
                this,
                LoginExternalInteractor(activity, mConfiguration),
                LoginManageAccountInteractor(activity, mConfiguration, authConfiguration),
                LoginGoogleInteractor(activity, activity, mConfiguration),
                LoginMailInteractor(activity, authConfiguration, LoginUseCase(
                        dependencies.credentialsRepository,
                        dependencies.memberRepository,
                        dependencies.rightsRepository
                )),
                LoginSupportInteractor(activity, mConfiguration)
        )
        // Registered before the presenter starts, so a result triggered from onViewCreated is not
        // missed.
        RemoteV4Repository.listeners.add(this)
        presenter.onViewCreated()
    }

    override fun onDestroyView() {
        // Unregistered first, so no callback reaches a presenter or view that is being torn down.
        // The shared listener set would otherwise keep holding this fragment.
        RemoteV4Repository.listeners.remove(this)
        presenter.onViewDestroyed()
        recyclerView = null
        super.onDestroyView()
    }

    override fun onRequestChangeListener(
            operation: KCOperation,
            operationStatus: KcOperationStatus,
            networkResponse: NetworkResponseV4<*>?,
            throwable: Throwable?
    ) {
        // The member is signed in: this screen gives way to the account screen.
        if (operation == KCOperation.AUTHENTICATE_MEMBER && operationStatus == KcOperationStatus.SUCCEEDED && isAdded) {
            // The isAdded check matters because the shared listener set can call back after the
            // fragment is detached, when there is no activity to reach.
            rootActivity.replaceWithLogin()
        }
    }

    override fun showLogin(items: List<LoginItemModel>) {
        // Models of an unknown type map to null and are dropped, so they never appear in the list.
        recyclerView?.adapter = LoginAdapter(items.mapNotNull { toItemData(it) })
    }

    /**
     * The mail entry's hint depends on the presenter's login method: subscriber-number login shows
     * the subscriber-number hint, and every other method shows the identifier hint. A missing
     * login listener is replaced by one that does nothing.
     */
    private fun toItemData(model: LoginItemModel): LoginAdapter.ItemData? = when (model) {
        is LoginSectionItemModel -> LoginSectionItem.Data(model.title)
        is LoginLinkItemModel -> LoginLinkItem.Data(model.description, model.buttonText, model.buttonClickListener)
        is LoginMailItemModel -> LoginMailItem.Data(
                model.isDescriptionEnabled,
                model.isIdentifierEnabled,
                model.isPasswordEnabled,
                model.isResetPasswordEnabled,
                if (presenter.loginInteractor.getLoginMethod() == LoginMethod.SUBSCRIBER_NUMBER_V4)
                    getString(R.string.ks_login_subscriber_number_hint) else getString(R.string.ks_login_identifier_hint),
                getString(R.string.ks_login_password_hint),
                model.loginClickListener ?: { _, _ -> },
                model.resetPasswordClickListener
        )
        else -> null
    }

    override fun goToUrl(url: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    override fun restorePurchase() {
        RestoreUtils.restore(requireContext().applicationContext, rootActivity.kcContext.purchaseManager)
    }

    override fun goToMailClient() {
        // orEmpty stops a missing receiver from becoming the text "null"; the URI is then a bare
        // "mailto:" with no address.
        startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + mConfiguration.aboutContactSupportReceiver().orEmpty())))
    }

    override fun hideKeyboard() {
        // With no view there is no window token, so the method returns without doing anything.
        val view = view ?: return
        (requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .hideSoftInputFromWindow(view.windowToken, 0)
    }

    override fun goToSsoLogin() {
        // SsoLoginActivity is used without an import, so it is in this same package.
        startActivity(SsoLoginActivity.newIntent(requireContext()))
    }
}
