/*
 * Adds tracing to the kernel's remote calls and connection streams. RemoteSession methods
 * annotated with RPCMethod report an entrance before they run and an exit after they return or
 * throw. Stream read and write methods add their byte counts to RPCTracer after a normal return.
 * Each piece of advice also requires a tracing-enabled pointcut: per session for RPC methods and
 * global for stream I/O. All recording happens in RPCTracer; the aspect only picks the join points
 * and pulls names, arguments, types, sizes and results out of them.
 */
package com.minetra.trace.aspects;

import com.minetra.kernel.RemoteSession;
import com.minetra.kernel.SocketConnection;
import com.minetra.trace.RPCMethod;
import com.minetra.trace.RPCTracer;

import org.aspectj.internal.lang.annotation.ajcPrivileged;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.CodeSignature;
import org.aspectj.lang.reflect.MethodSignature;

@ajcPrivileged @Aspect
public class RPCTracing {
    /**
     * Created eagerly and handed out by aspectOf, so every advice method runs on this one object,
     * which keeps no state of its own.
     */
    private static final RPCTracing INSTANCE = new RPCTracing();

    /** The single aspect instance that the woven RemoteSession methods call. */
    public static RPCTracing aspectOf() {
        return INSTANCE;
    }

    /**
     * Binds the target RemoteSession as session next to the if() test, so the RPC advice both
     * receives the session and can be gated per session.
     */
    @Pointcut(value = "(if(void java.lang.Object.if_()) && target(session))", argNames = "session")
    public static final void isTracingEnabled4RemoteSession(RemoteSession session){}
    @Pointcut("if(void java.lang.Object.if_())")
    public static final void isTracingEnabled() {}

    /**
     * Answers whether tracing is on for one session by asking RPCTracer; the no-argument form
     * below asks RPCTracer without a session.
     */
    public static final boolean isTracingEnabledCheck(RemoteSession session) {
        return RPCTracer.isTracingEnable(session);
    }

    public static final boolean isTracingEnabledCheck() {
        return RPCTracer.isTracingEnable();
    }

    /**
     * Matches the execution of any RemoteSession method that carries an RPCMethod annotation,
     * binding the executing session and the annotation; methods without the annotation are not
     * traced.
     */
    @Pointcut(value = "( execution ( * com . minetra . kernel . RemoteSession . * ( . . ) ) )" +
                " && isTracingEnabled4RemoteSession ( session ) " +
                "&& @ annotation ( rpcAnnotation ) ", argNames = "session,rpcAnnotation")
    void rpcMethod(RemoteSession session, RPCMethod rpcAnnotation) {}

    /**
     * Collects the method name, actual argument values and declared parameter types and names,
     * then hands them to RPCTracer with the annotation's value, the session and its name. The two
     * arrays taken from the signature follow parameter order, as the argument array does, so index
     * i in each describes the same parameter.
     */
    @Before(value = "rpcMethod(session, rpcAnnotation)", argNames = "session,rpcAnnotation")
    public void rpcMethodBefore(RemoteSession session, RPCMethod rpcAnnotation, JoinPoint.StaticPart thisJoinPointStaticPart, JoinPoint thisJoinPoint) {
        String methodName = thisJoinPointStaticPart.getSignature().getName();
        Object[] methodArgs = thisJoinPoint.getArgs();
        Class[] argTypes = ((CodeSignature)thisJoinPointStaticPart.getSignature()).getParameterTypes();
        String[] argNames = ((CodeSignature)thisJoinPointStaticPart.getSignature()).getParameterNames();
        RPCTracer.rpcMethodEntrance(rpcAnnotation.value(), methodName, methodArgs, argTypes, argNames, session, session.getSessionName());
    }

    /**
     * Reports a normal exit with the declared return type and the returned value, passing null as
     * the throwable.
     */
    @AfterReturning(pointcut="rpcMethod(session, rpcAnnotation)", returning="result", argNames = "session,rpcAnnotation,result")
    public void rpcMethodAfterReturning(RemoteSession session, RPCMethod rpcAnnotation, Object result, JoinPoint.StaticPart thisJoinPointStaticPart) {
        Class returnType = ((MethodSignature)thisJoinPointStaticPart.getSignature()).getReturnType();
        RPCTracer.rpcMethodExit(returnType, result, null);
    }

    /**
     * Reports an abnormal exit with the thrown Throwable and a null result; after-throwing advice
     * cannot swallow the exception, so it still reaches the caller.
     */
    @AfterThrowing(pointcut="rpcMethod(session, rpcAnnotation)", throwing="t", argNames = "session,rpcAnnotation,t")
    public void rpcMethodAfterThrowing(RemoteSession session, RPCMethod rpcAnnotation, Throwable t, JoinPoint.StaticPart thisJoinPointStaticPart) {
        Class returnType = ((MethodSignature)thisJoinPointStaticPart.getSignature()).getReturnType();
        RPCTracer.rpcMethodExit(returnType, null, t);
    }

    /**
     * Treats each short written to the stream as a request type and reports it with the socket and
     * node name of the stream's connection. The same writeShort call is also matched by
     * afterWriteChar, so it is both reported as a request and counted as 2 bytes sent.
     */
    @AfterReturning(pointcut = "(execution(* com.minetra.kernel.Connection.IO.writeShort(int)) && (isTracingEnabled() && (target(io) && args(requestType))))", returning = "result", argNames = "io,requestType,result")
    public void afterWriteShort(SocketConnection.ConnectionStream io, int requestType, Object result) {
        RPCTracer.sendRequest(SocketConnection.socketOf(io.getConnection()), SocketConnection.nodeNameOf(io.getConnection()), requestType);
    }
    /**
     * Read counters fire only after a read returns normally, so a read that throws adds nothing.
     * Each fixed-width read adds its wire size: 1 byte for boolean and byte reads, 2 for char and
     * short, 4 for float and int, 8 for double and long.
     */
    @AfterReturning(pointcut = "((execution(* com.minetra.kernel.Connection.IO.readBoolean()) || (execution(* com.minetra.kernel.Connection.IO.readByte()) || execution(* com.minetra.kernel.Connection.IO.readUnsignedByte()))) && isTracingEnabled())", returning = "result", argNames = "result")
    public void afterReadBoolean(Object result) {
        RPCTracer.incBytesReceived(1);
    }
    @AfterReturning(pointcut = "((execution(* com.minetra.kernel.Connection.IO.readChar()) || (execution(* com.minetra.kernel.Connection.IO.readShort()) || execution(* com.minetra.kernel.Connection.IO.readUnsignedShort()))) && isTracingEnabled())", returning = "result", argNames = "result")
    public void afterReadChar(Object result) {
        RPCTracer.incBytesReceived(2);
    }
    @AfterReturning(pointcut = "((execution(* com.minetra.kernel.Connection.IO.readFloat()) || execution(* com.minetra.kernel.Connection.IO.readInt())) && isTracingEnabled())", returning = "result", argNames = "result")
    public void afterReadFloat(Object result) {
        RPCTracer.incBytesReceived(4);
    }
    @AfterReturning(pointcut = "((execution(* com.minetra.kernel.Connection.IO.readDouble()) || execution(* com.minetra.kernel.Connection.IO.readLong())) && isTracingEnabled())", returning = "result", argNames = "result")
    public void afterReadDouble(Object result) {
        RPCTracer.incBytesReceived(8);
    }
    /**
     * Counts the length argument of a ranged readFully, not the array size: reading 10 bytes into
     * a 64-byte buffer adds 10.
     */
    @AfterReturning(pointcut = "(execution(* com.minetra.kernel.Connection.IO.readFully(byte, int, int)) && (isTracingEnabled() && args(*, *, len)))", returning = "result", argNames = "len,result")
    public void afterReadFullyRange(int len, Object result) {
        RPCTracer.incBytesReceived(len);
    }
    /**
     * The whole-array form fills the array, so its length is the count; a zero-length array adds
     * 0.
     */
    @AfterReturning(pointcut = "(execution(* com.minetra.kernel.Connection.IO.readFully(byte)) && (isTracingEnabled() && args(b)))", returning = "result", argNames = "b,result")
    public void afterReadFullyArray(byte b[], Object result) {
        RPCTracer.incBytesReceived(b.length);
    }
    /**
     * Passes the decoded string rather than a number, leaving the byte count to the String
     * overload of incBytesReceived.
     */
    @AfterReturning(pointcut = "(execution(* com.minetra.kernel.Connection.IO.readUTF()) && isTracingEnabled())", returning = "result", argNames = "result")
    public void afterReadUTF(String result) {
        RPCTracer.incBytesReceived(result);
    }
    /**
     * Uses the returned count rather than the requested one, because skipBytes may skip fewer:
     * asking for 100 with 30 left adds 30.
     */
    @AfterReturning(pointcut = "(execution(* com.minetra.kernel.Connection.IO.skipBytes(int)) && isTracingEnabled())", returning = "actualSkipped", argNames = "actualSkipped")
    public void afterSkipBytes(int actualSkipped) {
        RPCTracer.incBytesReceived(actualSkipped);
    }


    /**
     * Write counters mirror the read ones and likewise run only after a normal return: 1 byte for
     * boolean, byte and single write(int), 2 for char and short, 4 for float and int, 8 for double
     * and long.
     */
    @AfterReturning(pointcut = "((execution(* com.minetra.kernel.Connection.IO.writeBoolean(boolean)) || (execution(* com.minetra.kernel.Connection.IO.writeByte(int)) || execution(* com.minetra.kernel.Connection.IO.write(int)))) && isTracingEnabled())", returning = "result", argNames = "result")
    public void afterWriteBoolean(Object result) {
        RPCTracer.incBytesSent(1);
    }
    @AfterReturning(pointcut = "((execution(* com.minetra.kernel.Connection.IO.writeChar(int)) || execution(* com.minetra.kernel.Connection.IO.writeShort(int))) && isTracingEnabled())", returning = "result", argNames = "result")
    public void afterWriteChar(Object result) {
        RPCTracer.incBytesSent(2);
    }
    @AfterReturning(pointcut = "((execution(* com.minetra.kernel.Connection.IO.writeFloat(float)) || execution(* com.minetra.kernel.Connection.IO.writeInt(int))) && isTracingEnabled())", returning = "result", argNames = "result")
    public void afterWriteFloat(Object result) {
        RPCTracer.incBytesSent(4);
    }
    @AfterReturning(pointcut = "((execution(* com.minetra.kernel.Connection.IO.writeDouble(double)) || execution(* com.minetra.kernel.Connection.IO.writeLong(long))) && isTracingEnabled())", returning = "result", argNames = "result")
    public void afterWriteDouble(Object result) {
        RPCTracer.incBytesSent(8);
    }
    /**
     * Counts the length argument, so writing 5 bytes from offset 3 of a 20-byte array adds 5.
     */
    @AfterReturning(pointcut = "(execution(* com.minetra.kernel.Connection.IO.write(byte, int, int)) && (isTracingEnabled() && args(*, *, len)))", returning = "result", argNames = "len,result")
    public void afterWriteRange(int len, Object result) {
        RPCTracer.incBytesSent(len);
    }
    /**
     * The whole-array write counts the full array length.
     */
    @AfterReturning(pointcut = "(execution(* com.minetra.kernel.Connection.IO.write(byte)) && (isTracingEnabled() && args(b)))", returning = "result", argNames = "b,result")
    public void afterWriteArray(byte b[], Object result) {
        RPCTracer.incBytesSent(b.length);
    }
    /**
     * writeBytes sends one byte per character, so the string ab adds 2.
     */
    @AfterReturning(pointcut = "(execution(* com.minetra.kernel.Connection.IO.writeBytes(String)) && (isTracingEnabled() && args(s)))", returning = "result", argNames = "s,result")
    public void afterWriteBytes(String s, Object result) {
        RPCTracer.incBytesSent(s.length());
    }
    /**
     * writeChars sends two bytes per character, hence the doubling: the string ab adds 4.
     */
    @AfterReturning(pointcut = "(execution(* com.minetra.kernel.Connection.IO.writeChars(String)) && (isTracingEnabled() && args(s)))", returning = "result", argNames = "s,result")
    public void afterWriteChars(String s, Object result) {
        RPCTracer.incBytesSent(s.length() * 2);
    }
    /**
     * Like afterReadUTF, passes the string and leaves the byte count to the String overload of
     * incBytesSent.
     */
    @AfterReturning(pointcut = "(execution(* com.minetra.kernel.Connection.IO.writeUTF(String)) && (isTracingEnabled() && args(s)))", returning = "result", argNames = "s,result")
    public void afterWriteUTF(String s, Object result) {
        RPCTracer.incBytesSent(s);
    }
}
