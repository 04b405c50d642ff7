package com.pelvenor.skb;

/**
 * KeyAgreement 타입의 객체를 나타내는 Opaque 구조체에 대한 Wrapper 클래스
 */
public class KeyAgreement extends Wrapper {
   /** returns maximal size of computed secret */
   public static final int SKB_KEY_AGREEMENT_MAXIMAL_SECRET_SIZE	= 0;

   /**
    * Enumeration for SKB Prime-DH key lengths
    */
   public static enum PrimeDhLength {
      /** 1024-bit key */
      SKB_PRIME_DH_LENGTH_1024
   }

   /**
    * Enumeration for SKB key agreement algorithms supported
    */
   public static enum KeyAgreementAlgorithm {
      /** ECDH protocol */
      SKB_KEY_AGREEMENT_ALGORITHM_ECDH,
      /** static ECDH protocol */
      SKB_KEY_AGREEMENT_ALGORITHM_ECDH_STATIC,
      /** Prime-DH protocol */
      SKB_KEY_AGREEMENT_ALGORITHM_PRIME_DH
   }

   /**
    * KeyAgreement 객체를 생성한다
    *
    * @param handle KeyAgreement 객체의 Opaque 구조체에 대한 native 포인터
    */
   public KeyAgreement(long handle) {
      // The handle must come from Engine.createKeyAgreement. It is passed to Wrapper unchanged and
      // is not checked here.
      super(handle);
   }

   /**
    * Releases the native object. Engine requires an explicit call, and the garbage collector may
    * also invoke it. Call getPublicKey and computeSecret before it, not after.
    */
   @Override
   protected native void finalize();

   /**
    * 상대방의 공개키로부터 Shared key를 계산한다
    *
    * @param peerPublicKey 상대방 공개키
    * @param desiredSize   생성할 Shared key의 크기
    * @return 생성된 Shared key의 {@link SecureData} 객체
    */
   public native SecureData computeSecret(byte[] peerPublicKey, int desiredSize);

   /**
    * 자신의 공개키를 반환한다
    *
    * @return KeyAgreement에서 필요한 공개키의 바이트열
    */
   public native byte[] getPublicKey();
}
