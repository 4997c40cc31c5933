/*
 * Base class for Robolectric UI tests that launch MainActivity against a StubServer started for
 * each test instance. A RuleChain runs the fresh rule outside the compose rule. That way the
 * server URL is set and the saved session cleared before the activity starts and reads them, and
 * the server stops only after the activity is gone. Helpers drive the UI by visible text. apiAs
 * builds separate Retrofit clients signed in over the API, to set up data from the other side of a
 * job.
 */
package ru.belvodex.app

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

import ru.belvodex.app.data.BelvodexApi
import ru.belvodex.app.data.EmailRequestIn
import ru.belvodex.app.data.EmailVerifyIn
import ru.belvodex.app.data.Net
import ru.belvodex.app.data.OrderIn
import ru.belvodex.app.data.SessionStore
import ru.belvodex.stub.StubServer

/** MainActivity against a fresh in-process stand-in, with no saved session. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * The clock lambda reads this on every call, so a test can move the server's time by assigning
     * now.
     */
    var now = System.currentTimeMillis()
    /**
     * JUnit makes a new instance for each test, so each test gets its own started server.
     */
    val stub = StubServer(clock = { now }).start()

    private val fresh = object : ExternalResource() {
        override fun before() {
            // AppContainer reads this property when MainActivity.onCreate builds it. That is why
            // this rule has to run before, and outside, the compose rule.
            System.setProperty("belvodex.baseUrl", stub.url)
            // The DataStore outlives one test in the sandbox, so the session is cleared by hand.
            runBlocking { SessionStore(ApplicationProvider.getApplicationContext()).clear() }
        }

        override fun after() = stub.stop()
    }
    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(fresh).around(compose)

    /**
     * Uses onAllNodesWithText, so no match gives false and several matches give true instead of an
     * exception. This makes it safe to call repeatedly as a wait condition.
     */
    fun shows(text: String, substring: Boolean = false) = compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    /**
     * Fails the test with a timeout if the text does not show within 10 s.
     */
    fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(10_000) { shows(text, substring) }

    /**
     * onNodeWithText needs exactly one match, so click and type fail when the text is missing or
     * appears more than once.
     */
    fun click(text: String) = compose.onNodeWithText(text).performClick()

    fun type(label: String, text: String) = compose.onNodeWithText(label).performTextInput(text)

    /** Signs in through the sign-in screen with the code that the stand-in mailed. */
    fun signIn(email: String, role: String = "заказчик", name: String = "Анна") {
        type("E-mail", email)
        click("Получить код")
        // The code field appears only after requestCode succeeds, so waiting for its label also
        // waits until the code has been sent.
        waitFor("Код из письма")
        // The !! fails the test at once if the server holds no code for this address.
        type("Код из письма", stub.sentCode(email)!!)
        click(role)
        type("Имя", name)
        // Does not wait for the home screen; each caller then waits for a text of its own.
        click("Войти")
    }

    /** Анна, a customer with two cars, straight over the API. */
    val anna by lazy { apiAs("anna@belvodex.test", "CUSTOMER", "Анна") }

    /** An open order of Анна's. */
    fun order(description: String = "Стучит подвеска", notDrivable: Boolean = false) = runBlocking {
        anna.createOrder(OrderIn("car-anna-1", "suspension", description, format = "at_contractor", isNotDrivable = notDrivable, address = "Центр", lat = 0.0, lon = 0.0))
    }

    /** A second user straight over the API, for the other side of a job. */
    fun apiAs(email: String, role: String, name: String): BelvodexApi = runBlocking {
        // No token is sent for the two sign-in calls.
        val plain = api { null }
        plain.requestCode(EmailRequestIn(email))
        val pair = plain.verifyCode(EmailVerifyIn(email, stub.sentCode(email)!!, role, name))
        // The token is fixed, and this client has no authenticator, so it never refreshes the
        // pair.
        api { pair.token }
    }

    private fun api(token: () -> String?): BelvodexApi = Retrofit.Builder()
        .baseUrl(stub.url)
        .client(OkHttpClient.Builder().addInterceptor { chain ->
            val t = token()
            // token() runs on every request, so each request carries whatever token the lambda
            // returns at that moment.
            chain.proceed(if (t == null) chain.request() else chain.request().newBuilder().header("Authorization", "Bearer $t").build())
        }.build())
        .addConverterFactory(Net.json.asConverterFactory("application/json".toMediaType()))
        .build().create(BelvodexApi::class.java)
}
