/*
 * Provides shared Mockito mocks for adjustment unit tests that run without the real platform
 * services. before() gives each test a spied IDNumberTreeNode, and calling it also registers the
 * RequestContext static mock. Subclasses can call the other mock methods when a test needs them: a
 * SchemeContext with its Dimension, encryption, DLock, AdjRecordLog construction and DynamicObject
 * construction. Static and construction mocks are registered through the parent's pools
 * (mockStaticInPool, mockConstructionInPool, mockStaticPool). after() clears the cached scheme
 * context and dimension and closes the RequestContext static mock. Class-level setup and teardown
 * delegate to the parent's beforeClass and afterClass.
 */
package kd.fi.bcm.business.mock;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doNothing;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.spy;

import java.util.Arrays;
import java.util.Collections;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dlock.DLock;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.encrypt.EncryptFactory;
import kd.fi.bcm.common.encrypt.Encrypt_Five;
import kd.fi.bcm.common.mock.BcmJunitNoDependenciesTest;
import kd.fi.bcm.common.util.MapInitHelper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.mockito.MockSettings;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

/**
 * 调整基类
 */
public class AbstractAdjustNoDependenciesJunitTest extends BcmJunitNoDependenciesTest {
    /**
     * These fixed values are what the mocks below return, so tests can assert against them; every
     * id defaults to -1.
     */
    protected static final String DEFAULT_STR = "test";
    protected static final long DEFAULT_LONG = -1;
    protected static final int DEFAULT_INT = 1;
    protected static final long DEFAULT_MODELID = -1;
    protected static final long DEFAULT_DIMID = -1;
    protected static final String DEFAULT_DIMNUM = "testDimNum";
    protected static final String DEFAULT_DIMENTITY ="testDimEntity";
    protected static final String DEFAULT_MEMBERNUM ="testMemNum";
    protected static final long DEFAULT_MEMBERID =-1;
    /**----- mock对象 开始 -----**/
    private SchemeContext DEFAULT_SCHEMECONTEXT;
    /**
     * This field is reused by mockSchemeContext, so every dimension lookup returns the same mock;
     * after() sets it back to null.
     */
    private Dimension DEFAULT_DIMENSION;
    /**
     * The spy created by mockIDNumberTreeNode is kept in this field, and unlike the scheme context
     * and the dimension, after() does not clear it.
     */
    private IDNumberTreeNode DEFAULT_IDNUMBERTREENODE;
    /**----- mock对象 结束 -----**/

    @BeforeClass
    public static void setUp(){
        beforeClass();
    }
    @Override
    public void before() {
        super.before();
        // This runs after the parent's setup, so each test has the tree-node spy, and through it
        // the RequestContext static mock, before its body starts.
        mockIDNumberTreeNode();
    }

    /**
     * 初始化 IDNumberTreeNode 对象
     * 备注：
     * (1) lenient() 非严格模式，需加此行，否则不使用的mock方法抛出异常
     *
     */
    public IDNumberTreeNode mockIDNumberTreeNode(){
        // The spy wraps a real node, so the RequestContext static mock must exist before the
        // constructor runs. Stubs use doReturn instead of when(...) so that stubbing does not call
        // the real getters on the spy.
        if (DEFAULT_IDNUMBERTREENODE == null){
            // IDNumberTreeNode 静态类依赖
            mockRequestContextStatic();
            // 对象mock
            DEFAULT_IDNUMBERTREENODE = spy(new IDNumberTreeNode(DEFAULT_LONG, DEFAULT_STR, DEFAULT_STR, DEFAULT_INT,DEFAULT_INT, null, null, false, null, DEFAULT_MODELID, DEFAULT_STR));
            // 方法mock
            lenient().doReturn(DEFAULT_IDNUMBERTREENODE).when(DEFAULT_IDNUMBERTREENODE).getBaseTreeNode();
            lenient().doReturn(DEFAULT_DIMNUM).when(DEFAULT_IDNUMBERTREENODE).getDimNumber();
            lenient().doReturn(DEFAULT_MEMBERNUM).when(DEFAULT_IDNUMBERTREENODE).getNumber();
            lenient().doReturn(DEFAULT_MEMBERID).when(DEFAULT_IDNUMBERTREENODE).getId();
            lenient().doReturn(DEFAULT_DIMID).when(DEFAULT_IDNUMBERTREENODE).getDimId();
            lenient().doReturn(DEFAULT_DIMENTITY).when(DEFAULT_IDNUMBERTREENODE).getLongNumber();
            lenient().doReturn(false).when(DEFAULT_IDNUMBERTREENODE).isLeaf();
            // getParent, like getBaseTreeNode, returns the node itself, so code that walks up the
            // tree gets the same node at every step.
            lenient().doReturn(DEFAULT_IDNUMBERTREENODE).when(DEFAULT_IDNUMBERTREENODE).getParent();
            // getShareNodes returns a two-element list that holds the same node twice.
            lenient().doReturn(Arrays.asList(DEFAULT_IDNUMBERTREENODE,DEFAULT_IDNUMBERTREENODE)).when(DEFAULT_IDNUMBERTREENODE).getShareNodes();
        }
        return DEFAULT_IDNUMBERTREENODE;
    }

    @Override
    public void after(){
        super.after();
        DEFAULT_SCHEMECONTEXT = null;
        DEFAULT_DIMENSION = null;
        if(Objects.nonNull(mockRequestContext)) {
            // Errors from close are ignored, so teardown still finishes. The field is set to null
            // in every case, so the next call to mockRequestContextStatic builds a new
            // RequestContext mock.
            try {
                mockRequestContext.close();
            } catch (Exception ex) {
            }
        }
        mockRequestContext = null;
    }
    @AfterClass
    public static void tearDown(){
        afterClass();
    }

    /**
     * 初始化 SchemeContext 对象
     * 备注：
     * (1) lenient() 非严格模式，需加此行，否则不使用的mock方法抛出异常
     *
     */
    public SchemeContext mockSchemeContext() {
        // 初始化SchemeContext对象
        if (DEFAULT_SCHEMECONTEXT == null) {
            // The mock is created only once per instance, but the static stubs and method stubs
            // below are applied again on every call.
            DEFAULT_SCHEMECONTEXT = mock(SchemeContext.class);
        }
        // SchemeContext 静态类依赖
        mockStaticInPool(SchemeContext.class).when(() ->SchemeContext.getInstance(anyLong())).thenReturn(DEFAULT_SCHEMECONTEXT);
        // getInstance and getInstanceThreadCahce return the same mock for any model id.
        mockStaticInPool(SchemeContext.class).when(() ->SchemeContext.getInstanceThreadCahce(anyLong())).thenReturn(DEFAULT_SCHEMECONTEXT);
        // 方法mock
        Dimension dimension = mockDimension();
        // All four dimension lookups return the one mocked Dimension, whatever the argument.
        lenient().when(DEFAULT_SCHEMECONTEXT.getDimensionByNumber(any())).thenReturn(dimension);
        lenient().when(DEFAULT_SCHEMECONTEXT.getDimensionById(any())).thenReturn(dimension);
        lenient().when(DEFAULT_SCHEMECONTEXT.getDimensionByShortNum(any())).thenReturn(dimension);
        lenient().when(DEFAULT_SCHEMECONTEXT.getDimensionByField(any())).thenReturn(dimension);
        // The maps are keyed by the defaults: getDimensionMap gives {-1 -> dimension}, and
        // getFieldMap, getNumberMap and getShortNumberMap give {"test" -> -1}.
        lenient().when(DEFAULT_SCHEMECONTEXT.getDimensionMap()).thenReturn(MapInitHelper.ofMap(DEFAULT_LONG,dimension));
        lenient().when(DEFAULT_SCHEMECONTEXT.getDimensions()).thenReturn(Collections.singletonList(dimension));
        lenient().when(DEFAULT_SCHEMECONTEXT.getFieldMap()).thenReturn(MapInitHelper.ofMap(DEFAULT_STR,DEFAULT_LONG));
        lenient().when(DEFAULT_SCHEMECONTEXT.getModel()).thenReturn(DEFAULT_MODELID);
        lenient().when(DEFAULT_SCHEMECONTEXT.getModelNumber()).thenReturn(DEFAULT_STR);
        lenient().when(DEFAULT_SCHEMECONTEXT.getNumberMap()).thenReturn(MapInitHelper.ofMap(DEFAULT_STR,DEFAULT_LONG));
        lenient().when(DEFAULT_SCHEMECONTEXT.getShortNumberMap()).thenReturn(MapInitHelper.ofMap(DEFAULT_STR,DEFAULT_LONG));
        lenient().when(DEFAULT_SCHEMECONTEXT.getTemplateId()).thenReturn(DEFAULT_LONG);
        return DEFAULT_SCHEMECONTEXT;
    }

    /**
     * 初始化 Dimension 对象
     */
    public Dimension mockDimension(){
        // 初始化Dimension对象
        if (DEFAULT_DIMENSION == null){
            // 对象 mock
            DEFAULT_DIMENSION = mock(Dimension.class);
        }
        // 方法 mock
        lenient().when(DEFAULT_DIMENSION.getNumber()).thenReturn(DEFAULT_STR);
        lenient().when(DEFAULT_DIMENSION.getName()).thenReturn(DEFAULT_STR);
        lenient().when(DEFAULT_DIMENSION.getEntity()).thenReturn(DEFAULT_STR);
        lenient().when(DEFAULT_DIMENSION.getMembermodel()).thenReturn(DEFAULT_STR);
        lenient().when(DEFAULT_DIMENSION.getFieldmapped()).thenReturn(DEFAULT_STR);
        lenient().when(DEFAULT_DIMENSION.getShortnum()).thenReturn(DEFAULT_STR);
        // Each call to mockDimension stubs getDynamicObject with a new DynamicObject mock that has
        // no stubs of its own.
        lenient().when(DEFAULT_DIMENSION.getDynamicObject()).thenReturn(mock(DynamicObject.class));
        lenient().when(DEFAULT_DIMENSION.getDimensionMembers()).thenReturn(Collections.emptySet());
        lenient().when(DEFAULT_DIMENSION.getSeq()).thenReturn(DEFAULT_INT);
        lenient().when(DEFAULT_DIMENSION.getSignSeq()).thenReturn(DEFAULT_INT);
        return DEFAULT_DIMENSION;
    }

    /**
     * 调整日志记录对象 构造注入
     */
    public void mockAdjRecordLogConstruction() {
        // Every AdjRecordLog constructed while this construction mock is active is a mock whose
        // update and save calls do nothing.
        mockConstructionInPool(AdjRecordLog.class, (mock,context)->{
            doNothing().when(mock).update();
            doNothing().when(mock).saveAdjLog();
            doNothing().when(mock).updateAdjLogCache();
            // The same AtomicInteger(1) instance is returned on every call to a given mock, so any
            // increment made by the code under test is visible on later reads; getFailedCount
            // stays 0.
            lenient().when(mock.getSuccessConut()).thenReturn(new AtomicInteger(1));
            lenient().when(mock.getFailedCount()).thenReturn(0);
        });
    }

    /**
     * 加密方法 依赖注入
     */
    public void mockEncryptConstruction() {
        Encrypt_Five mockedEncrypt = mock(Encrypt_Five.class);
        // EncryptFactory.getInstance returns this Encrypt_Five mock for any string argument, and
        // its ecode returns a single space for any input.
        mockStaticInPool(EncryptFactory.class).when(() -> EncryptFactory.getInstance(anyString())).thenReturn(mockedEncrypt);
        lenient().when(mockedEncrypt.ecode(anyString())).thenReturn(" ");
    }

    /**
     * DynamicObject 构造注入
     */
    public void mockDynamicObjectConstruction(Consumer<DynamicObject> consumer) {
        // Each DynamicObject constructed while this mock is active ignores all three set
        // overloads. The optional consumer then adds test-specific stubs to each new mock, and
        // null skips that step.
        mockConstructionInPool(DynamicObject.class, (mock,context)->{
            doNothing().when(mock).set(anyString(),any());
            doNothing().when(mock).set(anyInt(),any());
            doNothing().when(mock).set(any(IDataEntityProperty.class),any());
            if (consumer != null){
                consumer.accept(mock);
            }
        });
    }

    /**
     * 创建dlock测试类
     */
    public void mockDLockConstruction() {
        TestDLocker mockRedis = mock(TestDLocker.class);
        lenient().when(mockRedis.tryLock(anyLong())).thenReturn(true);
        lenient().when(mockRedis.tryLock()).thenReturn(true);
        doNothing().when(mockRedis).unlock();
        // DLock.create returns the TestDLocker mock for any name, so tryLock with or without a
        // timeout returns true and unlock does nothing.
        mockStaticInPool(DLock.class).when(() -> DLock.create(anyString())).thenReturn(mockRedis);
    }

    /**
     * A no-op DLock: lock, unlock and close do nothing, both tryLock forms return true, and
     * fastMode and stableMode return the same instance.
     */
    public class TestDLocker implements DLock {

        @Override
        public void lock() {

        }

        @Override
        public boolean tryLock() {
            return true;
        }

        @Override
        public boolean tryLock(long timeout) {
            return true;
        }

        @Override
        public void unlock() {

        }

        @Override
        public void close() {

        }

        @Override
        public DLock fastMode() {
            return this;
        }

        public DLock stableMode() {
            return this;
        }
    };


    /**
     * Ensures mockStaticPool holds a RequestContext static mock, reusing the one already held in
     * the field when there is one.
     */
    public void mockRequestContextStatic() {
        // 检查当前线程是否存在父线程的mockRequestContext
        if (mockRequestContext != null){
            // putIfAbsent leaves an entry already in the pool unchanged, and the early return
            // skips creating another mock.
            mockStaticPool.putIfAbsent(RequestContext.class, mockRequestContext);
            return;
        }
        // 如果父线程不存在mockRequestContext，则创建一个新的，一般能进入这步，说明在另外一个线程自己创建的mock，这时候需要覆盖
        try {
            // The parent's mockRequestContext() runs only when the pool has no RequestContext
            // entry, and the mock it stores in the field becomes the pool value.
            mockStaticPool.computeIfAbsent(RequestContext.class, a->{
                mockRequestContext();
                return mockRequestContext;
            });
        }catch (Exception e){
            try {
                // 这里是考虑到在对同一个类进行mock的时候，需要关闭之前的mock避免冲突，所以在发生异常时，尝试关闭
                MockedStatic<RequestContext> existingMockedStatic = Mockito.mockStatic(RequestContext.class);
                existingMockedStatic.close();
            }catch (Exception ex){}
            // 创建新的mockRequestContext并覆盖当前线程
            if (mockRequestContext == null){
                mockRequestContext();
            }
            mockStaticPool.putIfAbsent(RequestContext.class, mockRequestContext);
        }
    }

    /**
     * These two overloads pass straight through to Mockito.mock, and the unqualified mock(...)
     * calls in this class resolve to them.
     */
    public <T> T mock(Class<T> classToMock) {
        return Mockito.mock(classToMock);
    }

    public <T> T mock(Class<T> classToMock, MockSettings mockSettings) {
        return Mockito.mock(classToMock, mockSettings);
    }

}
