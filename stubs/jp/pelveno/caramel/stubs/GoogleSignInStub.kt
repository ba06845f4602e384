/*
 * Stands in for Google sign-in through Credential Manager (Google Play services can't be had here):
 * a CredentialProvider that the start command and the tests register in the app's package info, the
 * way a device lists the credential providers it has. It answers the app's GetSignInWithGoogleOption
 * with a Google ID token credential for the chosen test account, carrying the nonce the app sent and
 * issued for the app's client id; cancel and "no account" are its other answers.
 */
package jp.pelveno.caramel.stubs

import android.app.Activity
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor
import org.robolectric.Shadows
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl

class GoogleSignInStub(@Suppress("unused") private val context: Context) : CredentialProvider {
    sealed interface Answer {
        data class Account(val email: String) : Answer
        object Cancel : Answer
        object NoAccount : Answer
    }

    companion object {
        @Volatile var answer: Answer = Answer.Account("hana@example.com")

        /**
         * Lists this provider among the app's services, where Credential Manager looks for one, and
         * takes away the framework's credential service, which has no providers here.
         */
        fun install(activity: Activity) {
            Shadow.extract<ShadowContextImpl>(activity.baseContext).removeSystemService(Context.CREDENTIAL_SERVICE)
            val application = activity.application
            val service = ServiceInfo().apply {
                name = GoogleSignInStub::class.java.name
                packageName = application.packageName
                applicationInfo = application.applicationInfo
                metaData = Bundle().apply { putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", GoogleSignInStub::class.java.name) }
            }
            Shadows.shadowOf(application.packageManager).addOrUpdateService(service)
        }
    }

    override fun isAvailableOnDevice() = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val option = request.credentialOptions.filterIsInstance<GetSignInWithGoogleOption>().firstOrNull()
        executor.execute {
            when (val chosen = answer) {
                Answer.Cancel -> callback.onError(GetCredentialCancellationException())
                Answer.NoAccount -> callback.onError(NoCredentialException())
                is Answer.Account -> if (option == null) callback.onError(NoCredentialException()) else callback.onResult(
                    GetCredentialResponse(
                        GoogleIdTokenCredential.Builder()
                            .setId(chosen.email)
                            .setIdToken(GoogleAccounts.issue(chosen.email, option.nonce, option.serverClientId))
                            .build(),
                    ),
                )
            }
        }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) = executor.execute { callback.onError(CreateCredentialUnsupportedException()) }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) = executor.execute { callback.onResult(null) }
}
