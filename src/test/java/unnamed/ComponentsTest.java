/*
 * Covers several small pieces. Component descriptors are built and looked up through
 * ComponentFactory, and TaskDispatcher passes finished tasks only to the listener kinds that
 * apply. Error handlers and encoders throw for an unknown type, and DigitJoiner keeps a registry.
 * SchedulerConfig computes retry delays that grow with attempts, have a floor and are capped.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;

public class ComponentsTest {

    @Test
    public void createWrapsAnInstance() {
        Component c = Component.create("hello", String.class);
        // A plain component prints type=0; one built with intoSet prints type=1, as the Number
        // variant below shows.
        assertEquals("Component<[class java.lang.String]>{0, type=0, deps=[]}", c.toString());
        // The instantiator hands back the wrapped instance and needs no container, so null is
        // passed.
        assertEquals("hello", c.instantiator.create(null));
    }

    @Test
    public void componentsAreCheckedBuiltAndLookedUp() {
        // A null entry in the extra interface list is rejected with the message "Null interface".
        assertEquals("Null interface", assertThrows(NullPointerException.class,
                () -> Component.create("x", String.class, (Class) null)).getMessage());
        // A builder given no factory cannot build.
        assertThrows(IllegalStateException.class, () -> Component.builder(String.class).build());
        AtomicInteger calls = new AtomicInteger();
        // The factory reaches its dependency through the container cast to ServiceLocator. The
        // counter records how often the factory actually runs.
        Component length = Component.builder(Integer.class).dependsOn(String.class).factory(c -> {
            calls.incrementAndGet();
            return ((String) ((ServiceLocator) c).getService(String.class)).length();
        }).build();
        Component variant = Component.builder(Number.class).intoSet().factory(c -> 1).build();
        ComponentFactory f = new ComponentFactory(Arrays.asList(Component.create("hello", String.class), length, variant,
                Component.builder(Number.class).intoSet().factory(c -> 2.5).build(),
                Component.builder(Long.class).factory(c -> ((ServiceLocator) c).getService(String.class)).build()));
        assertEquals("Component<[class java.lang.Number]>{0, type=1, deps=[]}", variant.toString());
        // Two lookups but one factory call: the factory keeps the first instance.
        assertEquals(5, f.getService(Integer.class));
        assertEquals(5, f.getService(Integer.class));
        assertEquals(1, calls.get());
        // A LazyProvider runs the component's factory on each get, so two gets raise the count
        // from 1 to 3 and bypass the factory's stored instance.
        LazyProvider provider = new LazyProvider(f, length);
        provider.get();
        provider.get();
        assertEquals(3, calls.get());
        // Double has no component at all. Number has only set components, so a single lookup gives
        // null while getAll gathers both set members, 1 and 2.5.
        assertNull(f.getService(Double.class));
        assertNull(f.getService(Number.class));
        assertEquals(new HashSet<>(Arrays.asList(1, 2.5)), f.getAll(Number.class));
        assertTrue(f.getAll(Double.class).isEmpty());
        // The Long component's factory asks for String without declaring it as a dependency and
        // returns a String. Looking it up throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> f.getService(Long.class));
    }

    @Test
    public void completeListenerGetsEveryTask() {
        List<Object> seen = new ArrayList<>();
        TaskResultImpl failed = new TaskResultImpl();
        failed.setException(new Exception("E"));
        // Runnable::run dispatches on the calling thread; a CompleteListener receives the failed
        // task itself.
        new TaskDispatcher(Runnable::run, (CompleteListener) seen::add).dispatch(failed);
        assertEquals(List.of(failed), seen);
    }

    @Test
    public void failureAndSuccessListenersFilter() {
        List<Object> seen = new ArrayList<>();
        // This executor fails the test if it is ever used, which shows that a listener that does
        // not apply to a task causes no scheduling.
        Executor refuse = r -> { throw new AssertionError(); };
        TaskResultImpl ok = new TaskResultImpl();
        ok.setResult("R");
        TaskResultImpl failed = new TaskResultImpl();
        Exception e = new Exception("E");
        failed.setException(e);
        TaskResultImpl canceled = new TaskResultImpl();
        canceled.cancel();
        // The failure listener ignores the successful and the canceled task and receives only the
        // exception of the failed one.
        TaskDispatcher onFailure = new TaskDispatcher(Runnable::run, (FailureListener) seen::add);
        onFailure.dispatch(ok);
        onFailure.dispatch(canceled);
        onFailure.dispatch(failed);
        new TaskDispatcher(Runnable::run, (SuccessListener) seen::add).dispatch(ok);
        new TaskDispatcher(refuse, (SuccessListener) seen::add).dispatch(failed);
        new TaskDispatcher(refuse, (SuccessListener) seen::add).dispatch(canceled);
        // The order is the exception first and then "R", the result value given to the success
        // listener.
        assertEquals(List.of(e, "R"), seen);
    }

    @Test
    public void handlersAndSerializersThrowAndRegister() {
        for (ErrorHandler h : new ErrorHandler[]{ErrorRethrower1.INSTANCE, ErrorRethrower2.INSTANCE,
                ErrorRethrower3.INSTANCE, ErrorRethrower5.INSTANCE, ErrorRethrower6.INSTANCE, ThrowOnFailureHandler.INSTANCE,
                ThrowOnFailureHandlerTwo.INSTANCE, ThrowOnFailureHandlerThree.INSTANCE, NestedThrowOnFailureHandler.INSTANCE}) {
            // Every handler throws with the same message, naming the class of the value it was
            // given.
            assertEquals("Couldn't find encoder for type java.lang.String",
                    assertThrows(RuntimeException.class, () -> h.handle("s", null)).getMessage());
        }
        for (TypeEncoder t : new TypeEncoder[]{ThrowingSerializer.INSTANCE, ThrowingSerializerDeep.INSTANCE}) {
            // The encoders name an array type as "int[]" in the same message.
            assertEquals("Couldn't find encoder for type int[]",
                    assertThrows(RuntimeException.class, () -> t.accept(new int[0], null)).getMessage());
        }
        // Each pair is a class and a number that must already be present in the registry.
        Object[][] registered = {{FieldTag.class, 1}, {FieldTag.class, 2}, {FieldTag.class, 3}, {FieldTag.class, 5},
            {FieldTag.class, 6}, {ErrorResponse.class, 2}, {ErrorResponse.class, 5}, {ProtoField.class, 3}, {ProtoField.class, 6}};
        for (Object[] d : registered) {
            assertTrue(DigitJoiner.REGISTERED.contains(new SimpleImmutableEntry<>(d[0], d[1])));
        }
    }

    /**
     * Builds a config with one DEFAULT backend, a 1000 base and the given maximum.
     */
    private static SchedulerConfig config(Clock clock, long max) {
        HashMap values = new HashMap();
        values.put(Backend.DEFAULT, new Delay(1000, max));
        return new SchedulerConfig(clock, values);
    }

    @Test
    public void delaysGrowWithAttempts() {
        SchedulerConfig c = config(() -> 500, 100000);
        // With the clock and the second argument both at 500, attempts 1, 2 and 3 give 1000, 4000
        // and 10905.
        assertEquals(1000, c.computeDelay(Backend.DEFAULT, 500, 1));
        assertEquals(4000, c.computeDelay(Backend.DEFAULT, 500, 2));
        assertEquals(10905, c.computeDelay(Backend.DEFAULT, 500, 3));
    }

    @Test
    public void delaysAreBoundedAndConfigsEqualByValue() {
        Clock clock = () -> 500;
        SchedulerConfig c = config(clock, 100000);
        // A second argument of 6500 against a clock of 500 gives 6000, the gap between them, which
        // is more than the 1000 a first attempt would get.
        assertEquals(6000, c.computeDelay(Backend.DEFAULT, 6500, 1));
        // Both a high attempt count and a distant second argument are capped at the 100000
        // maximum.
        assertEquals(100000, c.computeDelay(Backend.DEFAULT, 0, 9));
        assertEquals(100000, c.computeDelay(Backend.DEFAULT, 500000, 1));
        // Equality and hashCode depend on the clock instance and the delay values.
        assertEquals(c, config(clock, 100000));
        assertEquals(c.hashCode(), config(clock, 100000).hashCode());
        assertNotEquals(c, config(clock, 99999));
        // A new lambda that returns the same 500 is a different clock object, so the configs
        // differ.
        assertNotEquals(c, config(() -> 500, 100000));
    }
}
