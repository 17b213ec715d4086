/*
 * Shows the email and password login form and reports what the user typed through callbacks in its
 * Data. bind sets visibility, hints and listeners from the Data; the field text is read only when
 * a button is clicked, not during bind.
 */
package com.evdarix.mlks.module.login.items

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.compose.runtime.internal.StabilityInferred
import com.google.android.material.textfield.TextInputLayout
import com.evdarix.mlks.R

@StabilityInferred(parameters = 0)
class LoginMailItem(itemView: View) : LoginAdapter.ViewHolder(itemView) {

    val descriptionView: TextView = itemView.findViewById(R.id.account_login_description)
    val identifierInputLayout: TextInputLayout = itemView.findViewById(R.id.account_login_id_input_layout)
    val emailEditText: EditText = itemView.findViewById(R.id.login_mail_email_edit_text)
    val passwordInputLayout: TextInputLayout = itemView.findViewById(R.id.account_login_password_input_layout)
    val passwordEditText: EditText = itemView.findViewById(R.id.login_mail_password_edit_text)
    val submitButton: Button = itemView.findViewById(R.id.login_mail_submit_button)
    val resetPasswordButton: Button = itemView.findViewById(R.id.login_mail_reset_password_button)

    /**
     * Only the visibility of the description is set here; its text comes from the layout.
     */
    override fun bind(data: LoginAdapter.ItemData) {
        val item = data as Data

        descriptionView.visibility = if (item.isDescriptionEnabled) View.VISIBLE else View.GONE
        // A null hint leaves the hint that the layout or an earlier bind set.
        if (item.identifierHint != null) {
            identifierInputLayout.hint = item.identifierHint
        }
        identifierInputLayout.visibility = if (item.isIdentifierEnabled) View.VISIBLE else View.GONE
        if (item.passwordHint != null) {
            passwordInputLayout.hint = item.passwordHint
        }
        passwordInputLayout.visibility = if (item.isPasswordEnabled) View.VISIBLE else View.GONE
        // Passing this holder lets the click handler read the fields of the holder that is bound
        // at the moment of the click.
        submitButton.setOnClickListener { view -> onSubmitClick(this, data, view) }
        // When the button is hidden, its listener is left as it was, but a gone view cannot be
        // clicked.
        if (item.isResetPasswordVisible) {
            resetPasswordButton.visibility = View.VISIBLE
            resetPasswordButton.setOnClickListener { view -> onResetPasswordClick(this, data, view) }
        } else {
            resetPasswordButton.visibility = View.GONE
        }
    }

    companion object {
        private fun onSubmitClick(item: LoginMailItem, data: LoginAdapter.ItemData, view: View) {
            val email = item.emailEditText.text.toString()
            val password = if ((data as Data).isPasswordEnabled) item.passwordEditText.text.toString() else ""
            data.loginClickListener(email, password)
        }

        private fun onResetPasswordClick(item: LoginMailItem, data: LoginAdapter.ItemData, view: View) {
            val email = item.emailEditText.text.toString()
            (data as Data).resetPasswordClickListener?.let {
                it(email)
            }
        }
    }

    @StabilityInferred(parameters = 0)
    class Data(
        val isDescriptionEnabled: Boolean,
        val isIdentifierEnabled: Boolean,
        val isPasswordEnabled: Boolean,
        val isResetPasswordVisible: Boolean,
        val identifierHint: String?,
        val passwordHint: String?,
        val loginClickListener: (String, String) -> Unit,
        val resetPasswordClickListener: ((String) -> Unit)?
    ) : LoginAdapter.ItemData(R.layout.login_mail_view)
}
