/*
 * Queues messages in memory and hands them to consumer classes by reflection. publish only adds a
 * deferred delivery task. Nothing reaches a consumer until deliverPublished drains the queue, so
 * callers must invoke it after publishing. Each delivery reads mq.properties again through the
 * context class loader, creates the mapped class with its no-arg constructor, picks a public
 * onMessage that has at least one parameter and fills in its arguments. Messages for queues with
 * no mapping are collected per queue in UNDELIVERED.
 */
package kd.imc.bdm.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 消息发布：把消息投递给队列的消费者。
 * 这是替身（stand-in）的消息队列：宿主运行器（kd.bos.host.HostRunner）和测试经 deliverPublished 投递消息。
 * 队列与消费者类的对应关系在 mq.properties（队列名=消费者类全名）中配置；
 * 消费者类的 public 方法 onMessage 接收消息（第一个参数为消息，String 参数传消息ID，boolean 参数传 false，其余传 null）。
 * 队列未配置消费者时记录日志并保留消息。
 * 如消息队列，消息在发布方的调用返回后才投递：deliverPublished 投递已发布的消息。
 */
public class MqPublishUtils {

    private static final Log LOGGER = LogFactory.getLog(MqPublishUtils.class);

    private static final String CONFIG = "mq.properties";

    private static final String CONSUME_METHOD = "onMessage";

    /** 未投递的消息：队列名 -> 消息 */
    private static final Map<String, List<Object>> UNDELIVERED = new ConcurrentHashMap<>();

    /** 已发布、未投递的消息 */
    private static final Queue<Runnable> PUBLISHED = new ConcurrentLinkedQueue<>();

    private MqPublishUtils() {
    }

    /**
     * @param appId   应用（消息所属的云）
     * @param queue   队列名
     * @param message 消息
     */
    public static void publish(String appId, String queue, Object message) {
        // The lambda captures the three arguments. Config lookup, consumer creation and consumer
        // errors all happen later inside deliverPublished, so a bad or missing consumer never
        // makes publish itself fail.
        PUBLISHED.add(() -> deliver(appId, queue, message));
    }

    /** 投递已发布的消息（含投递时新发布的）；消费者失败记录日志，不影响发布方 */
    public static void deliverPublished() {
        // Polls until the queue is empty. Tasks that consumers add while this loop runs are
        // therefore delivered in the same call, in FIFO order.
        for (Runnable delivery = PUBLISHED.poll(); delivery != null; delivery = PUBLISHED.poll()) {
            // Only RuntimeException is caught. deliver wraps reflective failures in
            // IllegalStateException, so a failing consumer is logged and the remaining tasks still
            // run.
            try {
                delivery.run();
            } catch (RuntimeException e) {
                LOGGER.error("MqPublishUtils: " + e.getMessage(), e);
            }
        }
    }

    private static void deliver(String appId, String queue, Object message) {
        // The config is reloaded on every delivery, so changes to mq.properties apply to the next
        // message. A missing file yields empty Properties, which makes every queue unconfigured.
        String consumerClass = loadConfig().getProperty(queue);
        if (consumerClass == null || consumerClass.trim().isEmpty()) {
            LOGGER.info(String.format("MqPublishUtils: 队列%s（%s）未配置消费者，消息保留：%s", queue, appId, message));
            // computeIfAbsent creates the list for a queue on its first unconfigured message.
            // Later messages for that queue are appended in delivery order.
            UNDELIVERED.computeIfAbsent(queue, k -> new ArrayList<>()).add(message);
            return;
        }
        // One identifier per delivery, passed to every String parameter after the first.
        String messageId = UUID.next();
        try {
            // Class.newInstance needs an accessible no-arg constructor. Its InstantiationException
            // or IllegalAccessException lands in the ReflectiveOperationException branch and is
            // reported as the consumer being unavailable.
            Object consumer = Class.forName(consumerClass.trim()).newInstance();
            Method method = consumeMethod(consumer.getClass());
            Class<?>[] types = method.getParameterTypes();
            Object[] args = new Object[types.length];
            // consumeMethod returns only methods with at least one parameter, so slot 0 always
            // exists.
            args[0] = message;
            // Example: onMessage(Object msg, String id, boolean flag, Map ctx) is called with
            // (message, messageId, false, null). Parameters of any other type stay null.
            for (int i = 1; i < types.length; i++) {
                if (types[i] == String.class) {
                    args[i] = messageId;
                } else if (types[i] == boolean.class) {
                    args[i] = false;
                }
            }
            method.invoke(consumer, args);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(String.format("队列%s的消费者处理消息失败", queue), e.getTargetException());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(String.format("队列%s的消费者%s不可用", queue, consumerClass), e);
        }
    }

    private static Method consumeMethod(Class<?> consumerClass) throws NoSuchMethodException {
        // getMethods returns public methods, including inherited ones, in no guaranteed order.
        // With several onMessage overloads, which one is chosen is unspecified.
        for (Method method : consumerClass.getMethods()) {
            if (CONSUME_METHOD.equals(method.getName()) && method.getParameterCount() > 0) {
                return method;
            }
        }
        throw new NoSuchMethodException(consumerClass.getName() + "." + CONSUME_METHOD);
    }

    private static Properties loadConfig() {
        Properties properties = new Properties();
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(CONFIG)) {
            // A null stream means the resource is absent. The properties then stay empty instead
            // of raising an error.
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            // A read failure is logged and whatever was loaded so far is returned.
            LOGGER.error("MqPublishUtils: 读取" + CONFIG + "失败", e);
        }
        return properties;
    }
}
