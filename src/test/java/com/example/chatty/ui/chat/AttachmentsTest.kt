/*
 * Robolectric tests of the chat screen's attachment menu: photos, pastes, video, files, voice
 * notes, GIFs and stickers, and location, contact, poll, event and checklist cards. TestFiles
 * serves named files as a content provider for the pickers and the clipboard, and
 * WritingMediaRecorder gives the recorder's output file content to upload. Each test opens a chat
 * through ChatTestBase and acts through the menu and its dialogs. It then checks the messages the
 * server stored for alice with aliceMessages and payload, and the cards drawn from them. Taps on
 * cards are paced by tapCard, which waits for the server's message_edited echo counted in edits.
 */
package com.example.chatty.ui.chat

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.MatrixCursor
import android.media.MediaRecorder
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.example.chatty.container
import com.example.chatty.ui.components.StickerGifPickerVM
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.cancel
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowToast

/** Files the system pickers and the clipboard hand over: content://test.files/<name>. */
class TestFiles : ContentProvider() {
    override fun onCreate() = true
    /**
     * Unknown names such as gone.png have no entry, so their type is null.
     */
    override fun getType(uri: Uri) = mimes[uri.lastPathSegment]
    /**
     * Any uri gets one row: its last segment as the display name and size 9, the byte length of
     * "file body".
     */
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(uri.lastPathSegment, 9)) }
    /**
     * Writes are not supported; nothing is stored.
     */
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    companion object {
        /**
         * These are the only names with a type and a stream; the tests' gone.png and gone.pdf are
         * outside this map so that reading them fails.
         */
        val mimes = mapOf("a.png" to "image/png", "b.png" to "image/png", "clip.mp4" to "video/mp4", "report.pdf" to "application/pdf")
        fun uri(name: String): Uri = Uri.parse("content://test.files/$name")
        /** Registers the provider; the resolver hands out each file's bytes. */
        fun install(context: Context) {
            Robolectric.setupContentProvider(TestFiles::class.java, "test.files")
            // Each known file reads as the same nine bytes; other names get no supplier.
            mimes.keys.forEach { n -> shadowOf(context.contentResolver).registerInputStreamSupplier(uri(n)) { "file body".byteInputStream() } }
        }
    }
}

/** The host's recorder writes audio into its output file. */
@Implements(MediaRecorder::class)
class WritingMediaRecorder : ShadowMediaRecorder() {
    /**
     * Robolectric's shadow records nothing, so 64 zero bytes are written to the output file when
     * recording starts, which gives the voice note content to send.
     */
    @Implementation override fun start() { super.start(); File(outputPath).writeBytes(ByteArray(64)) }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WritingMediaRecorder::class])
class AttachmentsTest : ChatTestBase() {
    /**
     * Finds the node by exact text, so that text must be unique on screen when this is called.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    private fun attach(item: String) {
        compose.onNodeWithContentDescription("Attach").performClick()
        // The menu item may sit below the visible part of the sheet, so it is scrolled into view
        // first.
        compose.onNodeWithText(item).performScrollTo().performClick()
    }
    /**
     * The sender check leaves out bob's messages in the same chat.
     */
    private fun aliceMessages(chat: String, type: String) = serverMessages(chat).filter { it.str("type") == type && it.str("sender_id") == aliceId }
    /**
     * Structured cards such as polls and checklists carry their content as a JSON string in the
     * text field.
     */
    private fun payload(m: JsonObject) = Json.parseToJsonElement(m.str("text")!!).jsonObject
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    /** `message_edited` frames the app's socket received. */
    private val edits = AtomicInteger()
    /**
     * Counting starts on scope before each test body, so no edit echo sent during the test is
     * missed.
     */
    @Before fun countEdits() { ws.events.onEach { if (it.type == "message_edited") edits.incrementAndGet() }.launchIn(scope) }

    /**
     * Taps [text] on a card, waits for [shows], for the server's echo and for every call of the app but its socket to
     * end: the reply and the echo land in either order, and a reply still on its way would undo the next tap's result.
     */
    private fun tapCard(text: String, shows: String) {
        // This is read before the tap, so only echoes that come after it count.
        val before = edits.get()
        click(text)
        waitForText(shows)
        // The socket call at /ws stays open for the whole test, so it is the one running call
        // allowed.
        waitUntil { edits.get() > before && container.apiClient.client.dispatcher.runningCalls().all { it.request().url.encodedPath == "/ws" } }
    }

    private fun openWithFiles(): String {
        // The provider must exist before the chat opens and a picker result arrives.
        TestFiles.install(backend.app)
        val chat = twoUsers()
        openChat(chat)
        return chat
    }

    @Test
    fun imagesArePickedOrPastedPreviewedRemovedSentAllAndShownAsThumbnails() {
        val chat = openWithFiles()
        attach("Photo")
        // Two items come in one picker result, and both are sent at once without going through the
        // preview queue.
        pickerResult(Intent().apply { clipData = ClipData.newRawUri("", TestFiles.uri("a.png")).apply { addItem(ClipData.Item(TestFiles.uri("b.png"))) } })
        waitUntil { aliceMessages(chat, "image").size == 2 }

        val clipboard = backend.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Each paste goes into the queue instead of being sent; Send All sends the queue.
        fun paste(clip: ClipData) { clipboard.setPrimaryClip(clip); attach("Paste") }
        paste(ClipData.newUri(backend.app.contentResolver, "img", TestFiles.uri("a.png")))
        paste(ClipData.newUri(backend.app.contentResolver, "img", TestFiles.uri("b.png")))
        // Plain-text URLs are queued like files; the .gif one becomes a GIF message and the other
        // an image, even with its query string.
        paste(ClipData.newPlainText("url", "https://pics.example/cat.gif"))
        paste(ClipData.newPlainText("url", "https://pics.example/dog.jpg?s=1"))
        compose.onNodeWithContentDescription("a.png").performClick()
        compose.onNodeWithContentDescription("Preview").assertExists()
        // Removes the previewed a.png; b.png is removed with its own button, so two of the four
        // pasted items are left, as the label Send All (2) shows.
        click("Remove")
        compose.onNodeWithContentDescription("Remove b.png").performClick()
        click("Send All (2)")
        // The image count is 2 picked plus dog.jpg, so 3; the GIF link makes 1.
        waitUntil { aliceMessages(chat, "gif").size == 1 && aliceMessages(chat, "image").size == 3 }
        // A pasted URL is sent as the media ID itself.
        assertEquals("https://pics.example/dog.jpg?s=1", aliceMessages(chat, "image").last().str("media_id"))
        // The queue is empty again: the button is back to the mic.
        compose.onNodeWithContentDescription("Record voice note").assertExists()
        waitUntil { compose.onAllNodesWithContentDescription("Image").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("GIF").assertExists()
    }

    @Test
    fun videoAndDocumentAreUploadedWithTheirTypeAndShownWithNameAndKind() {
        val chat = openWithFiles()
        attach("Video")
        pickerResult(Intent().setData(TestFiles.uri("clip.mp4")))
        waitUntil { aliceMessages(chat, "video").size == 1 }
        attach("File")
        pickerResult(Intent().setData(TestFiles.uri("report.pdf")))
        waitUntil { aliceMessages(chat, "document").size == 1 }
        // Each file is sent with the type that the provider's getType gives its name.
        val media = aliceMessages(chat, "video").single().str("media_mime") to aliceMessages(chat, "document").single().str("media_mime")
        assertEquals("video/mp4" to "application/pdf", media)
        waitForText("report.pdf")
        compose.onNodeWithText("Document").assertExists()
        compose.onNodeWithText("Video").assertExists()
        // A picked file that cannot be read is reported.
        attach("Photo")
        // gone.png has no stream, so its upload fails and a toast reports it.
        pickerResult(Intent().setData(TestFiles.uri("gone.png")))
        waitUntil { ShadowToast.getTextOfLatestToast() == "Failed to upload image" }
        attach("File")
        pickerResult(Intent().setData(TestFiles.uri("gone.pdf")))
        waitUntil { ShadowToast.getTextOfLatestToast() == "Failed to upload file" }
    }

    @Test
    fun voiceNotesAreRecordedWithPermissionLockedPausedCancelledAndSentWithTheirLength() {
        val chat = twoUsers()
        openChat(chat)
        val mic = compose.onNodeWithContentDescription("Record voice note")
        mic.performClick()
        // The first tap only asks for the microphone; granting it and reopening the chat lets the
        // screen see the permission.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        shadowOf(backend.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        openChat(chat)

        // Held, locked, released: still recording; paused, resumed, sent from the bar.
        mic.performTouchInput { down(center) }
        // A second pointer taps the lock while the first still holds the mic, so lifting the mic
        // later keeps recording.
        compose.onNodeWithContentDescription("Lock hands-free").performTouchInput { down(1, center); up(1) }
        // Real time passes here, because the note's measured length must reach 400 ms.
        Thread.sleep(450)
        mic.performTouchInput { up() }
        compose.onNodeWithContentDescription("Pause").performClick()
        compose.onNodeWithContentDescription("Resume").performClick()
        compose.onNodeWithContentDescription("Send voice note").performClick()
        waitUntil { aliceMessages(chat, "voice").size == 1 }

        // Held and released: sent on release.
        mic.performTouchInput { down(center) }
        waitUntil { compose.onAllNodesWithContentDescription("Lock hands-free").fetchSemanticsNodes().isNotEmpty() } // recording
        // 1050 ms makes the second note at least a second long, which shows below as 0:01.
        Thread.sleep(1050)
        mic.performTouchInput { up() }
        waitUntil { aliceMessages(chat, "voice").size == 2 }
        val ms = aliceMessages(chat, "voice").map { it.getValue("duration_ms").jsonPrimitive.int }
        // If the check fails, the message lists both lengths.
        assertTrue(ms.toString(), ms[0] >= 400 && ms[1] >= 1000)
        waitForText("0:01")

        // Locked and cancelled: nothing sent.
        mic.performTouchInput { down(center) }
        compose.onNodeWithContentDescription("Lock hands-free").performTouchInput { down(1, center); up(1) }
        // While locked, the release does not send; Cancel then drops the recording, so the count
        // stays at 2.
        mic.performTouchInput { up() }
        compose.onNodeWithContentDescription("Cancel recording").performClick()
        waitUntil { compose.onAllNodesWithContentDescription("Cancel recording").fetchSemanticsNodes().isEmpty() }
        assertEquals(2, aliceMessages(chat, "voice").size)
    }

    @Test
    fun gifsTrendSearchPageAndFavouriteAndStickersFromTheCatalogAreSent() {
        val chat = twoUsers()
        runBlocking { // a rerun starts with no favourites
            // Toggling each stored favourite off empties both lists before the chat opens.
            container.appPrefs.run { favoriteGifsFlow.first().forEach { toggleFavoriteGif(it) }; favoriteStickersFlow.first().forEach { toggleFavoriteSticker(it) } }
        }
        openChat(chat)
        attach("GIFs & stickers")
        // The picker's view model is taken from the activity's store so the test can read its
        // results directly.
        val picker = activity.viewModelStore.let { s -> s.keys().map { s[it] }.filterIsInstance<StickerGifPickerVM>().single() }
        // The first page holds 40 GIFs; scrolling to the last one, index 39, loads the next page,
        // which brings the total to 48.
        waitUntil { picker.gifResults.value.size == 40 }
        compose.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasContentDescription("GIF"))).performScrollToIndex(39)
        waitUntil { picker.gifResults.value.size == 48 }

        field("Search GIFs").performTextInput("red")
        // Advances the main looper's clock past the search's 400 ms wait so the query is sent.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS) // the search's debounce
        waitUntil { picker.gifResults.value.size == 6 }
        // A long click adds the first of the six results to the favourites.
        compose.onAllNodesWithContentDescription("GIF")[0].performTouchInput { longClick() }
        waitUntil { compose.onAllNodes(hasContentDescription("Favourite GIF")).fetchSemanticsNodes().isNotEmpty() }
        click("Favourites")
        // In the Favourites tab, a tap sends the GIF.
        compose.onNodeWithContentDescription("Favourite GIF").performClick()
        waitUntil { aliceMessages(chat, "gif").size == 1 }
        assertTrue(aliceMessages(chat, "gif").single().str("media_id")!!.contains("red"))

        attach("GIFs & stickers")
        click("Stickers")
        waitUntil { compose.onAllNodes(hasContentDescription("red dot")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("red dot").performTouchInput { longClick() }
        waitUntil { compose.onAllNodes(hasContentDescription("Favourite red dot")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Favourite red dot").performClick()
        waitUntil { aliceMessages(chat, "sticker").size == 1 }
        // Sticker messages carry the catalog ID as their media ID.
        assertEquals("st-dot-red", aliceMessages(chat, "sticker").single().str("media_id"))
        waitUntil { compose.onAllNodesWithContentDescription("Sticker").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aLatePageOrTrendingLoadLeavesTheGifsOfANewerQuery() {
        userId("alice")
        backend.logInApp("alice")
        val trendingLoads = AtomicInteger()
        // Holds each trending call after the first. The initial load passes with count 1; the next
        // page makes 2 and the reload for the cleared query makes 3, and both wait for release.
        val release = backend.holdCalls { "q=trending" in it && trendingLoads.incrementAndGet() > 1 }
        val vm = StickerGifPickerVM()
        fun gifs() = vm.gifResults.value.map { it.id!! }
        try {
            vm.loadInitialGifs()
            backend.await("the trending GIFs") { gifs().size == 40 }
            vm.loadMoreGifs() // the next page is held,
            vm.onGifQueryChange("") // and so is the trending feed the cleared query loads again
            // The blue search is not a trending call, so it passes while the two older loads wait.
            vm.onGifQueryChange("blue")
            ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS) // the search's debounce
            backend.await("the blue GIFs") { gifs().size == 6 }
            release.countDown()
            // After release the held calls finish; idling the looper then runs what their replies
            // posted, and the list must still show only the six blue GIFs.
            backend.await("the held loads") { container.apiClient.client.dispatcher.runningCallsCount() == 0 }
            ShadowLooper.idleMainLooper()
            assertEquals(6, gifs().count { "blue" in it })
            assertEquals(6, gifs().size)
        } finally {
            // The view model was made outside any ViewModelStore, so its scope is cancelled here.
            vm.viewModelScope.cancel()
        }
    }

    @Test
    fun locationAndContactCardsAreSentFromTheirDialogsAndShownAsCards() {
        val chat = twoUsers()
        openChat(chat)
        attach("Location")
        field("Coordinates").performTextInput("52.52,13.40")
        field("Title").performTextInput("Office")
        click("Send")
        attach("Contact")
        field("Name").performTextInput("Carol")
        field("Special ID").performTextInput("AB12CD")
        click("Send")
        waitUntil { aliceMessages(chat, "contact").size == 1 }
        // Location and contact cards store their fields in the text, joined by "|".
        assertEquals("52.52,13.40|Office", aliceMessages(chat, "location").single().str("text"))
        assertEquals("Carol|AB12CD", aliceMessages(chat, "contact").single().str("text"))
        waitForText("ID: AB12CD")
        compose.onNodeWithText("Office").assertExists()
        compose.onNodeWithText("52.52,13.40").assertExists()
    }

    @Test
    fun pollIsCreatedAndItsResultsUpdateForEveryone() {
        val chat = twoUsers()
        openChat(chat)
        attach("Poll")
        field("Question").performTextInput("Lunch?")
        field("Option 1").performTextInput("Pizza")
        field("Option 2").performTextInput("Soup")
        click("Add option")
        field("Option 3").performTextInput("Salad")
        // This is the only toggle in the poll dialog; with it on, both of alice's taps below count
        // as votes.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        click("Send")
        waitForText("Lunch?")
        // There is 1 vote after Pizza and 2 after Salad, since alice's first vote stays.
        tapCard("Pizza", "1 vote")
        tapCard("Salad", "2 votes")
        val poll = aliceMessages(chat, "poll").single()
        // Checks on the server that alice's id is in two options before bob votes.
        waitUntil { payload(serverMessages(chat).single { it.str("id") == poll.str("id") }).getValue("options").jsonArray.count { aliceId in it.toString() } == 2 }
        // Bob votes for o1 through the API; the screen must reach 3 votes from the server's update
        // alone.
        backend.call("POST", "api/chats/$chat/messages/${poll.str("id")}/poll/vote", bobToken, """{"option_ids":["o1"]}""")
        waitForText("3 votes")
    }

    @Test
    fun eventRsvpsAndChecklistItemsAreTickedAndAdded() {
        val chat = twoUsers()
        openChat(chat)
        attach("Event")
        field("Title").performTextInput("Standup")
        field("Starts at").performTextInput("Mon 9:00")
        click("Send")
        waitForText("Going (0)")
        tapCard("Going (0)", "Going (1)")
        // Choosing Maybe moves alice's answer, so Going drops back to 0; each user has one answer.
        tapCard("Maybe (0)", "Maybe (1)")
        compose.onNodeWithText("Going (0)").assertExists()

        attach("Checklist")
        field("Title").performTextInput("Trip")
        field("Item 1").performTextInput("Tickets")
        click("Send")
        waitForText("Tickets")
        // Ticking the only item makes the header read 1 of 1 done.
        tapCard("Tickets", "CHECKLIST · 1/1")
        click("Add item")
        // The spaces around the task are trimmed, as the assertion below expects "Hotel".
        field("Task").performTextInput("  Hotel ")
        click("Add")
        waitForText("CHECKLIST · 1/2")
        val items = payload(aliceMessages(chat, "checklist").single()).getValue("items").jsonArray.map { it.jsonObject }
        // Both items are assigned to alice, the added one included.
        assertEquals(listOf("Tickets" to aliceId, "Hotel" to aliceId), items.map { it.str("text") to it.str("assignee_id") })
    }

    @Test
    fun enterToSendSendsFromTheKeyboardsAction() {
        val chat = twoUsers()
        // Set before the chat opens, so the screen starts with it.
        runBlocking { container.appPrefs.setEnterToSend(true) }
        openChat(chat)
        compose.onNode(hasSetTextAction()).performTextInput("quick")
        compose.onNode(hasSetTextAction()).performImeAction()
        waitUntil { aliceMessages(chat, "text").any { it.str("text") == "quick" } }
    }

    @Test
    fun typesFromExtensionAndMimeAndTheCleanupOfPollsAndChecklists() {
        val chat = twoUsers()
        openChat(chat)
        val vm = screenVm()
        // The MIME types map as follows: gif to gif, webp to image, 3gpp to video, and audio/ogg
        // falls to document.
        assertEquals(listOf("gif", "image", "video", "document"), listOf("image/gif", "image/webp", "video/3gpp", "audio/ogg").map(::pastedType))
        // The type follows the file name's extension, case ignored: JPG is an image, webm a video
        // and zip a document.
        listOf("Photo.JPG", "clip.webm", "archive.zip").forEach { vm.sendDocument("https://files.example/x", it) }
        waitUntil { serverMessages(chat).size == 3 }
        assertEquals(listOf("image", "video", "document"), serverMessages(chat).map { it.str("type") })

        // Of the four calls below, the test expects only the second poll and the second checklist
        // to reach the server, so 3 + 2 makes 5 messages. The second poll is trimmed to Q and
        // loses its blank options.
        vm.sendPoll("  ", listOf("a"), false)
        vm.sendPoll(" Q ", listOf(" a ", "", "  ", "b"), false)
        vm.sendChecklist("List", listOf("" to aliceId, "x" to ""))
        // The title and Milk are trimmed, and the item with empty text is dropped.
        vm.sendChecklist(" L ", listOf(" Milk " to aliceId, "" to bobId))
        waitUntil { serverMessages(chat).size == 5 }
        val (poll, list) = serverMessages(chat).drop(3).map(::payload)
        assertEquals("Q", poll.str("question"))
        assertEquals(listOf("a", "b"), poll.getValue("options").jsonArray.map { it.jsonObject.str("text") })
        assertEquals("L" to listOf("Milk"), list.str("title") to list.getValue("items").jsonArray.map { it.jsonObject.str("text") })

        val id = serverMessages(chat).last().str("id")!!
        // The blank item is ignored and " Eggs " is added trimmed, so the list grows from 1 to 2
        // items.
        vm.addChecklistItem(id, aliceId, "   ")
        vm.addChecklistItem(id, aliceId, " Eggs ")
        waitUntil { payload(serverMessages(chat).last()).getValue("items").jsonArray.size == 2 }
        assertEquals("Eggs", payload(serverMessages(chat).last()).getValue("items").jsonArray[1].jsonObject.str("text"))
    }
}
