/*
 * Wraps every method annotated with RedisLock in a Redisson lock whose name comes from evaluating
 * the annotation's value as a SpEL expression over that call's arguments. around finds the method
 * on the target class, builds the key with generateKeyByExpression, and waits up to the configured
 * seconds for the lock. It then runs the method while holding the lock and releases it afterwards,
 * or throws BizException carrying the annotation's tips if the wait runs out.
 */
package io.gitee.open.nw.redis.lock;

import io.gitee.open.nw.common.base.BizException;
import io.gitee.open.nw.common.base.ResultEnum;

import jakarta.annotation.Resource;

import java.lang.reflect.Method;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.Expression;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

@Aspect
public class RedisLockAspect {

    private static final DefaultParameterNameDiscoverer DISCOVERER = new DefaultParameterNameDiscoverer();
    private static final SpelExpressionParser PARSER = new SpelExpressionParser();
    private static final Logger log = LoggerFactory.getLogger(RedisLockAspect.class);

    @Resource
    RedissonClient redissonClient;

    @Pointcut(value = "@annotation(io.gitee.open.nw.redis.lock.RedisLock)")
    private void apiAop() {
    }

    @Around(value = "apiAop()")
    public Object around(ProceedingJoinPoint joinPoint) throws Throwable {
        Class<?> clazz = joinPoint.getTarget().getClass();
        MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();
        // The lookup uses the target's runtime class, so getDeclaredMethod throws
        // NoSuchMethodException when the method is only inherited and not declared on that class.
        Method method = clazz.getDeclaredMethod(methodSignature.getName(), methodSignature.getParameterTypes());

        RedisLock distributeLock = AnnotationUtils.findAnnotation(method, RedisLock.class);
        assert distributeLock != null;
        String spel = distributeLock.value();
        String lockName = generateKeyByExpression(spel, method, joinPoint.getArgs());

        RLock lock = redissonClient.getLock(lockName);

        // The annotation's time is passed as the wait time in seconds. Callers that are still
        // waiting when it runs out fail instead of running the method.
        if (lock.tryLock(distributeLock.time(), TimeUnit.SECONDS)) {
            log.info("DistributeLock locked Success. key:{}", lockName);
            try {
                return joinPoint.proceed();
            } finally {
                // Releasing in finally frees the lock even when the wrapped method throws.
                lock.unlock();
            }
        } else {
            log.error("DistributeLock locked Failure. key:{}", lockName);
            throw new BizException(ResultEnum.ERROR, distributeLock.tips());
        }
    }

    /**
     * 通过表达式生成redis缓存key
     *
     * @param expression 缓存key表达式
     * @param method     注解方法
     * @param args       注解方法入参
     * @return redis缓存key
     */
    public static String generateKeyByExpression(final String expression, final Method method, final Object[] args) {
        String[] paramNames = DISCOVERER.getParameterNames(method);
        Expression exp = PARSER.parseExpression(expression);
        EvaluationContext context = new StandardEvaluationContext();

        // Each argument becomes a #name variable; for example, parameter orderId = 42 with
        // expression "'order:' + #orderId" gives the key "order:42".
        for (int i = 0; i < args.length; i++) {
            assert paramNames != null;
            context.setVariable(paramNames[i], args[i]);
        }

        // An expression that evaluates to null makes requireNonNull throw NullPointerException, so
        // no lock is attempted.
        return Objects.requireNonNull(exp.getValue(context)).toString();
    }
}
