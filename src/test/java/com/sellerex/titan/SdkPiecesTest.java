/*
 * Exercises parts of the bundled Braze, Zendesk conversation kit and Snowplow code on their own,
 * without the game. The Zendesk tests share one repository, dispatcher and authentication handler.
 * Every dispatched event is appended to events, and conversation c1 is seeded with one bot message
 * before each test. run executes a use case to completion, so the events and the repository state
 * can be checked straight after it returns. The Braze test builds jg from filter JSON, and the
 * Snowplow test reads a nested map.
 */
package com.sellerex.titan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.snowplowanalytics.snowplow_tracker.TrackerVersion;
import com.snowplowanalytics.snowplow_tracker.readers.messages.StartMediaTrackingMessageReader;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import bo.app.jg;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import zendesk.conversationkit.android.ConversationKitEvent;
import zendesk.conversationkit.android.ConversationKitResult;
import zendesk.conversationkit.android.internal.Action;
import zendesk.conversationkit.android.internal.ConversationKitEventDispatcher;
import zendesk.conversationkit.android.internal.Effect;
import zendesk.conversationkit.android.internal.metadata.MetadataManager;
import zendesk.conversationkit.android.internal.transcripts.TranscriptDownloader;
import zendesk.conversationkit.android.internal.usecases.ConversationKitUseCase;
import zendesk.conversationkit.android.internal.usecases.DownloadTranscriptUseCase;
import zendesk.conversationkit.android.internal.usecases.RefreshConversationUseCase;
import zendesk.conversationkit.android.internal.usecases.SendMessageUseCase;
import zendesk.conversationkit.android.internal.usecases.UpdatePushTokenUseCase;
import zendesk.conversationkit.android.internal.user.AuthenticationErrorHandler;
import zendesk.conversationkit.android.internal.user.data.UserActionProcessorRepository;
import zendesk.conversationkit.android.model.Author;
import zendesk.conversationkit.android.model.AuthorType;
import zendesk.conversationkit.android.model.Conversation;
import zendesk.conversationkit.android.model.Message;
import zendesk.conversationkit.android.model.MessageStatus;
import zendesk.conversationkit.android.model.Participant;

/** Jobs 32, 33 and 35: Braze property filters, Zendesk use cases, the Snowplow reader. */
@RunWith(RobolectricTestRunner.class)
public class SdkPiecesTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * These are instance fields, so JUnit's new instance per test gives each test an empty
     * repository, a fresh dispatcher and an empty events list.
     */
    private final UserActionProcessorRepository repository = new UserActionProcessorRepository();
    private final ConversationKitEventDispatcher dispatcher = new ConversationKitEventDispatcher();
    private final AuthenticationErrorHandler auth = new AuthenticationErrorHandler();
    private final List<ConversationKitEvent> events = new ArrayList<>();
    private final Participant me = new Participant("p1", "player-1");
    private final Author player = new Author("player-1", "Ada", AuthorType.USER, false);
    private final Author bot = new Author("bot", "Helper", AuthorType.BUSINESS, true);
    private final Author agent = new Author("agent-7", "Grace", AuthorType.BUSINESS, false);

    @Before
    public void conversation() {
        // The listener keeps events in dispatch order, which the order checks below rely on.
        // Returning Unit satisfies the Kotlin function type.
        dispatcher.addEventListener(e -> {
            events.add(e);
            return kotlin.Unit.INSTANCE;
        });
        // c1 starts with a single SENT message from a bot author. The refresh test relies on this
        // when an agent message arrives.
        repository.getPersisted().put("c1", new Conversation("c1", me, List.of(new Message("m0", bot, "How can I help?", MessageStatus.SENT)), null));
    }

    @SuppressWarnings("unchecked")
    private static <A, R> R run(ConversationKitUseCase<A, R> useCase, A action) throws InterruptedException {
        // runBlocking drives the suspending execute on the test thread until it finishes. The
        // unchecked cast restores the use case's result type.
        return (R) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> useCase.execute(action, continuation));
    }

    @Test
    public void propertyFiltersAreReadAndWrittenBack() throws Exception {
        // The filters form two groups: a number filter alone, then a string filter and a boolean
        // filter together. The asserts expect two groups and the same JSON text back.
        String json = "{\"data\":{\"property_filters\":[[{\"property_key\":\"level\",\"property_type\":\"number\",\"comparator\":3,\"property_value\":10}],"
                + "[{\"property_key\":\"clan\",\"property_type\":\"string\",\"comparator\":1,\"property_value\":\"Knights\"},"
                + "{\"property_key\":\"vip\",\"property_type\":\"boolean\",\"comparator\":1,\"property_value\":true}]]}}";
        jg trigger = new jg(new JSONObject(json)) {
        };
        assertEquals(2, trigger.a.groups.size());
        assertEquals(new JSONObject(json).toString(), trigger.b().toString());
        try {
            // Without the "data" wrapper the constructor must throw JSONException; reaching the
            // next line fails the test.
            new jg(new JSONObject("{\"property_filters\":[]}")) {
            };
            throw new AssertionError("no data");
        } catch (JSONException expected) {
            // "data" is missing.
        }
    }

    @Test
    public void sendMessageDispatchesInOrderAndFailsWithoutTheService() throws Exception {
        // The metadata given here is stored on c1 after a successful send.
        MetadataManager metadata = new MetadataManager(Map.of("level", 12));
        SendMessageUseCase send = new SendMessageUseCase(repository, metadata, dispatcher, auth);
        Effect sent = run(send, new Action.SendMessage("c1", new Message("m1", player, "My gems are gone", MessageStatus.PENDING)));
        Message delivered = new Message("m1", player, "My gems are gone", MessageStatus.SENT);
        // The pending message comes back as SENT, wrapped in a Success inside a MigrationEffect.
        assertEquals(new Effect.MigrationEffect(new ConversationKitResult.Success(delivered)), sent);
        // A successful send emits exactly four events in this order: conversation update, metadata
        // success, message update and a final conversation update.
        assertEquals(List.of(ConversationKitEvent.ConversationUpdated.class, ConversationKitEvent.MetadataSuccess.class,
                ConversationKitEvent.MessageUpdated.class, ConversationKitEvent.ConversationUpdated.class),
                events.stream().map(Object::getClass).toList());
        assertEquals(Map.of("level", 12), repository.getPersisted().get("c1").getMetadata());

        // Blank text, a repeated message and an unknown conversation send nothing.
        events.clear();
        // Text of only spaces, an id already sent and an unknown conversation each return
        // Effect.None and dispatch no event.
        assertEquals(Effect.None.INSTANCE, run(send, new Action.SendMessage("c1", new Message("m2", player, "  ", MessageStatus.PENDING))));
        assertEquals(Effect.None.INSTANCE, run(send, new Action.SendMessage("c1", delivered)));
        assertEquals(Effect.None.INSTANCE, run(send, new Action.SendMessage("nope", delivered)));
        assertTrue(events.isEmpty());

        // Taking the repository offline makes the send fail with an IOException. The third-to-last
        // event reports the failure, and the next one marks the message FAILED.
        repository.setOnline(false);
        Effect failed = run(send, new Action.SendMessage("c1", new Message("m3", player, "Hello?", MessageStatus.PENDING)));
        assertTrue(((ConversationKitResult.Failure) ((Effect.MigrationEffect) failed).getResult()).getException() instanceof java.io.IOException);
        assertTrue(events.get(events.size() - 3) instanceof ConversationKitEvent.SendMessageFailed);
        assertEquals(MessageStatus.FAILED, ((ConversationKitEvent.MessageUpdated) events.get(events.size() - 2)).getMessage().getStatus());
    }

    @Test
    public void refreshTellsWhenAnAgentTakesOverAndPushTokensAndTranscriptsGoThrough() throws Exception {
        Conversation c1 = repository.getPersisted().get("c1");
        Message fromAgent = new Message("m9", agent, "Grace here, I refunded them", MessageStatus.SENT);
        // The server copy of c1 gains a message from a non-bot business author, so a refresh must
        // first report that an agent took over.
        repository.getServer().put("c1", c1.copy("c1", me, List.of(c1.getMessages().get(0), fromAgent), null));
        RefreshConversationUseCase refresh = new RefreshConversationUseCase(repository, auth, dispatcher);
        run(refresh, new Action.RefreshConversation("c1"));
        assertEquals(new ConversationKitEvent.UserServedByAgent(fromAgent, "c1"), events.get(0));
        run(refresh, new Action.RefreshConversation("c1"));
        // The first refresh produced two events, so a total of three means the second refresh
        // added only one.
        assertEquals(3, events.size()); // agent to agent: only the update
        repository.setOnline(false);
        Effect offline = run(refresh, new Action.RefreshConversation("c1"));
        assertTrue(((Effect.MigrationEffect) offline).getResult() instanceof ConversationKitResult.Failure);
        // Going back online lets the token and transcript steps below reach the server.
        repository.setOnline(true);

        events.clear();
        run(new UpdatePushTokenUseCase(repository, auth, dispatcher), new Action.UpdatePushToken("tok-1"));
        assertEquals("tok-1", repository.getServerPushToken());
        // The token is first announced as prepared and then confirmed with a Success result, and
        // the server ends up holding it.
        assertEquals(List.of(new ConversationKitEvent.PushTokenPrepared("tok-1"),
                new ConversationKitEvent.PushTokenUpdateResult(new ConversationKitResult.Success(kotlin.Unit.INSTANCE), "tok-1")), events);

        File dir = folder.newFolder();
        // The download returns Effect.None and writes transcript-c1.txt into the given folder.
        // Each message appears there as the author's name, a colon and the text.
        assertEquals(Effect.None.INSTANCE, run(new DownloadTranscriptUseCase(new TranscriptDownloader(repository, dir)),
                new Action.DownloadTranscriptAction("c1", "jwt", "Example Game")));
        String transcript = Files.readString(new File(dir, "transcript-c1.txt").toPath());
        assertTrue(transcript.contains("Grace: Grace here, I refunded them"));
    }

    @Test
    public void snowplowStartMessageIsRead() {
        // The reader takes the tracker namespace and a configuration map, and the configuration
        // yields the id and the boundaries list.
        StartMediaTrackingMessageReader start = new StartMediaTrackingMessageReader(Map.of("tracker", "ns1",
                "configuration", Map.of("id", "video-1", "boundaries", List.of(25, 50))));
        assertEquals("ns1", start.getTracker());
        assertEquals("video-1", start.getConfiguration().getId());
        assertEquals(List.of(25, 50), start.getConfiguration().getBoundaries());
        // No pings entry was given, so the configuration returns null for it instead of a default.
        assertNull(start.getConfiguration().getPings());
        assertEquals("flutter-0.7.1", TrackerVersion.INSTANCE.getTRACKER_VERSION());
    }
}
