/*
 * Keeps a request context for the test thread at class level and two pools of Mockito mocks at
 * test level. beforeClass installs a context only when none exists and remembers it in a thread
 * local, so afterClass removes only the context it made. The pools are emptied and closed both
 * before and after each test, so a mock left by an earlier test cannot block the next test from
 * mocking the same class.
 */
package kd.fi.bcm.common.mock;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.lang.Lang;

import org.junit.After;
import org.junit.Before;
import org.mockito.MockedConstruction;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

/**
 * Base of the unit tests that run without the platform: the platform's statics and constructions
 * that a test replaces are mocked through pools kept per test, so that one class is mocked once
 * per test and every mock is closed after it (static and construction mocks are bound to their
 * thread and must be closed before the same class is mocked again).
 *
 * <p>Use: a test class calls {@link #beforeClass()} / {@link #afterClass()} from its own
 * {@code @BeforeClass} / {@code @AfterClass}; {@link #before()} and {@link #after()} run around each
 * test (a subclass that overrides them calls super).
 */
public abstract class BcmJunitNoDependenciesTest {

    /** The user, tenant and account of the test request context. */
    protected static final String TEST_USER_ID = "-1";
    protected static final String TEST_USER_NAME = "test";
    protected static final String TEST_TENANT = "test";
    protected static final String TEST_ACCOUNT = "test";

    /**
     * Remembers the context that beforeClass made. afterClass then clears the thread's context
     * only while it is still that one, and leaves a context set by others alone.
     */
    private static final ThreadLocal<RequestContext> CLASS_CONTEXT = new ThreadLocal<>();

    /** The static mocks of this test, by class: one per class, closed after the test. */
    protected final Map<Class<?>, MockedStatic<?>> mockStaticPool = new ConcurrentHashMap<>(16);

    /** The construction mocks of this test, by class: one per class, closed after the test. */
    protected final Map<Class<?>, MockedConstruction<?>> mockConstructionPool = new ConcurrentHashMap<>(16);

    /** The static mock of RequestContext once {@link #mockRequestContext()} has made it. */
    protected MockedStatic<RequestContext> mockRequestContext;

    /**
     * Before the tests of a class: the test thread gets a request context (of the test user) when it
     * has none, so code reading the context runs without mocking it.
     */
    public static void beforeClass() {
        if (RequestContext.get() == null) {
            // This context is a real one, not a mock, built from the same test constants that
            // mockRequestContext stubs.
            RequestContext ctx = RequestContext.create(TEST_USER_ID, TEST_USER_NAME, TEST_TENANT, TEST_ACCOUNT);
            RequestContext.set(ctx);
            CLASS_CONTEXT.set(ctx);
        }
    }

    /**
     * After the tests of a class: the request context made by {@link #beforeClass()} is removed and
     * the state kept by the inline mocks of the class is let go.
     */
    public static void afterClass() {
        RequestContext ctx = CLASS_CONTEXT.get();
        // The identity check leaves the context alone when a test replaced it after beforeClass;
        // the thread local is cleared either way.
        if (ctx != null && RequestContext.get() == ctx) {
            RequestContext.set(null);
        }
        CLASS_CONTEXT.remove();
        // Clearing inline mocks drops the state Mockito keeps for mocked instances, which would
        // otherwise outlive the test class.
        Mockito.framework().clearInlineMocks();
    }

    /** Before each test: the pools start empty. */
    @Before
    public void before() {
        // Closing at the start as well covers mocks left behind when an earlier after did not run,
        // for example because a subclass overrode it without calling super.
        closePools();
    }

    /** After each test: every static and construction mock of the pools is closed. */
    @After
    public void after() {
        closePools();
    }

    /**
     * The static mock of this class for the current test: made on first use, the same one after
     * (so stubs added by several calls add up).
     */
    @SuppressWarnings("unchecked")
    public <T> MockedStatic<T> mockStaticInPool(Class<T> classToMock) {
        // computeIfAbsent makes the mock only on the first call for a class. Mockito.mockStatic
        // throws if the class already has an open static mock on this thread, such as one made by
        // mockRequestContext that was never put in the pool.
        return (MockedStatic<T>) mockStaticPool.computeIfAbsent(classToMock, Mockito::mockStatic);
    }

    /**
     * Every object of this class constructed from now on in the test is a mock, prepared by the
     * initializer. A construction mock made before for the class is closed and replaced.
     */
    public <T> MockedConstruction<T> mockConstructionInPool(Class<T> classToMock, MockedConstruction.MockInitializer<T> initializer) {
        // The old construction mock is closed before the new one is made, because Mockito refuses
        // a second open construction mock of the same class on one thread. The old initializer's
        // stubs are lost with it.
        MockedConstruction<?> old = mockConstructionPool.remove(classToMock);
        if (old != null) {
            closeQuietly(old);
        }
        MockedConstruction<T> mocked = Mockito.mockConstruction(classToMock, initializer);
        mockConstructionPool.put(classToMock, mocked);
        return mocked;
    }

    /**
     * Mocks RequestContext statically: {@code RequestContext.get()} (and getOrCreate) give a mock
     * context of the test user, tenant and account. The static mock is kept in
     * {@link #mockRequestContext}; the caller registers it in the pool when it should be closed with
     * it.
     */
    public void mockRequestContext() {
        RequestContext ctx = Mockito.mock(RequestContext.class);
        // lenient keeps strict stubbing from failing tests that never read some of these values.
        Mockito.lenient().when(ctx.getUserId()).thenReturn(TEST_USER_ID);
        // The text "-1" is parsed to the number -1 for getCurrUserId, so the text and numeric user
        // ids agree.
        Mockito.lenient().when(ctx.getCurrUserId()).thenReturn(Long.parseLong(TEST_USER_ID));
        Mockito.lenient().when(ctx.getUserName()).thenReturn(TEST_USER_NAME);
        Mockito.lenient().when(ctx.getTenantId()).thenReturn(TEST_TENANT);
        Mockito.lenient().when(ctx.getTenantCode()).thenReturn(TEST_TENANT);
        Mockito.lenient().when(ctx.getAccountId()).thenReturn(TEST_ACCOUNT);
        Mockito.lenient().when(ctx.getLang()).thenReturn(Lang.defaultLang());
        // This mock is not put in a pool, so closePools never closes it. A test that neither pools
        // it nor closes it itself makes a later mockStatic of RequestContext on this thread fail.
        MockedStatic<RequestContext> mocked = Mockito.mockStatic(RequestContext.class);
        mocked.when(RequestContext::get).thenReturn(ctx);
        mocked.when(RequestContext::getOrCreate).thenReturn(ctx);
        mockRequestContext = mocked;
    }

    private void closePools() {
        // The pools are copied and cleared before anything is closed, so they are already empty
        // when the closes run, whatever those closes do.
        List<AutoCloseable> open = new ArrayList<>(mockStaticPool.size() + mockConstructionPool.size());
        // Construction mocks are closed before static mocks.
        open.addAll(mockConstructionPool.values());
        open.addAll(mockStaticPool.values());
        mockConstructionPool.clear();
        mockStaticPool.clear();
        // closeQuietly swallows the failure of each close, so one mock that is already closed does
        // not stop the others from closing.
        open.forEach(BcmJunitNoDependenciesTest::closeQuietly);
    }

    private static void closeQuietly(AutoCloseable mocked) {
        try {
            mocked.close();
        } catch (Exception e) {
            // already closed (for example by the test itself): nothing left to release
        }
    }
}
