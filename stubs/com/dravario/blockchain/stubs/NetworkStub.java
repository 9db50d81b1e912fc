/*
 * Stand-in for the Fabric network of channel easypay, on this machine only: the CA (CaStub,
 * 127.0.0.1:7056), a peer (127.0.0.1:7051: endorser with the easypay_payment replacement and the
 * config block, filtered-block deliver) and an orderer (127.0.0.1:7050: broadcast, which commits
 * the endorsed writes and sends the commit event). No consensus, no blocks kept, state in memory.
 */
package com.dravario.blockchain.stubs;

import com.dravario.blockchain.common.Constants;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;

import io.grpc.Server;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.hyperledger.fabric.protos.common.Common;
import org.hyperledger.fabric.protos.common.Configtx;
import org.hyperledger.fabric.protos.ledger.rwset.Rwset;
import org.hyperledger.fabric.protos.ledger.rwset.kvrwset.KvRwset;
import org.hyperledger.fabric.protos.msp.Identities;
import org.hyperledger.fabric.protos.msp.MspConfigPackage;
import org.hyperledger.fabric.protos.orderer.Ab;
import org.hyperledger.fabric.protos.orderer.AtomicBroadcastGrpc;
import org.hyperledger.fabric.protos.peer.Chaincode;
import org.hyperledger.fabric.protos.peer.DeliverGrpc;
import org.hyperledger.fabric.protos.peer.EndorserGrpc;
import org.hyperledger.fabric.protos.peer.EventsPackage;
import org.hyperledger.fabric.protos.peer.ProposalPackage;
import org.hyperledger.fabric.protos.peer.ProposalResponsePackage;
import org.hyperledger.fabric.protos.peer.TransactionPackage;

/**
 * Serves the peer and orderer gRPC calls with no consensus and no stored blocks. The orderer
 * commits each broadcast envelope at once as its own block and applies its write set to shared
 * in-memory state. It checks no envelope signature, endorsement policy or read versions, and every
 * committed transaction is reported VALID to deliver listeners.
 */
public class NetworkStub {
    static final String CHANNEL = "easypay";
    static final String MSP_ID = Constants.MspId.Org1.getMspId();

    private static NetworkStub running;

    private final CaStub ca = new CaStub().start(7056);
    private final PublicKey root = CaStub.certificate(ca.rootCertPem).getPublicKey();
    private final KeyPair peerKey = CaStub.newKeyPair();
    private final ByteString peerIdentity = identity(ca.issue("peer0.org1.easypay", peerKey.getPublic(), false));
    private final NavigableMap<String, String> state = new ConcurrentSkipListMap<>();
    private final List<StreamObserver<EventsPackage.DeliverResponse>> listeners = new CopyOnWriteArrayList<>();
    private long height = 1;
    private final Server peer;
    private final Server orderer;

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stand-in CA on 127.0.0.1:7056, peer on 127.0.0.1:7051, orderer on 127.0.0.1:7050. Ctrl-C stops.");
        running.peer.awaitTermination();
    }

    /** Starts the stand-ins once in this JVM. */
    public static synchronized void start() throws Exception {
        if (running == null) {
            running = new NetworkStub();
        }
    }

    private NetworkStub() throws Exception {
        peer = NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", 7051))
                .addService(new EndorserGrpc.EndorserImplBase() {
                    @Override
                    public void processProposal(ProposalPackage.SignedProposal request,
                                                StreamObserver<ProposalResponsePackage.ProposalResponse> response) {
                        response.onNext(endorse(request));
                        response.onCompleted();
                    }
                })
                .addService(new DeliverGrpc.DeliverImplBase() {
                    @Override
                    public StreamObserver<Common.Envelope> deliverFiltered(StreamObserver<EventsPackage.DeliverResponse> events) {
                        // The seek request in the envelope is ignored. The listener gets an empty
                        // block numbered with the last height and then each later commit, whereas
                        // a real peer streams from the position the request asks for.
                        return new Receiver<Common.Envelope>(envelope -> {
                            synchronized (NetworkStub.this) {
                                events.onNext(filteredBlock(height - 1, new ArrayList<>()));
                                listeners.add(events);
                            }
                        }, () -> { });
                    }
                }).build().start();
        orderer = NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", 7050))
                .addService(new AtomicBroadcastGrpc.AtomicBroadcastImplBase() {
                    @Override
                    public StreamObserver<Common.Envelope> broadcast(StreamObserver<Ab.BroadcastResponse> response) {
                        return new Receiver<Common.Envelope>(envelope -> {
                            commit(envelope);
                            response.onNext(Ab.BroadcastResponse.newBuilder().setStatus(Common.Status.SUCCESS).build());
                        }, response::onCompleted);
                    }
                }).build().start();
    }

    private ProposalResponsePackage.ProposalResponse endorse(ProposalPackage.SignedProposal signed) {
        try {
            ProposalPackage.Proposal proposal = ProposalPackage.Proposal.parseFrom(signed.getProposalBytes());
            Common.Header header = Common.Header.parseFrom(proposal.getHeader());
            Identities.SerializedIdentity creator = Identities.SerializedIdentity.parseFrom(
                    Common.SignatureHeader.parseFrom(header.getSignatureHeader()).getCreator());
            X509Certificate cert = CaStub.certificate(creator.getIdBytes().toStringUtf8());
            // Only the certificate chain and the signature are checked here. A real peer also
            // checks that the transaction id is derived from the header's nonce and creator.
            cert.verify(root);
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initVerify(cert);
            signature.update(signed.getProposalBytes().toByteArray());
            if (!signature.verify(signed.getSignature().toByteArray())) {
                return refusal("access denied: the proposal's signature does not verify");
            }
            Chaincode.ChaincodeSpec spec = Chaincode.ChaincodeInvocationSpec.parseFrom(
                    ProposalPackage.ChaincodeProposalPayload.parseFrom(proposal.getPayload()).getInput()).getChaincodeSpec();
            List<String> args = new ArrayList<>();
            spec.getInput().getArgsList().forEach(arg -> args.add(arg.toStringUtf8()));
            if (spec.getChaincodeId().getName().equals("cscc")) {
                return endorsement(spec.getChaincodeId(), configBlock().toByteString(), Collections.<String, String>emptyMap());
            }
            PaymentChaincode chaincode = new PaymentChaincode(state,
                    Base64.getEncoder().encodeToString(cert.getPublicKey().getEncoded()),
                    Common.ChannelHeader.parseFrom(header.getChannelHeader()).getTxId());
            try {
                String result = chaincode.invoke(args.get(0), args.subList(1, args.size()));
                return endorsement(spec.getChaincodeId(), ByteString.copyFromUtf8(result), chaincode.writes);
            } catch (PaymentChaincode.ChaincodeError e) {
                return refusal("transaction returned with failure: " + e.getMessage());
            }
        } catch (Exception e) {
            return refusal(String.valueOf(e));
        }
    }

    private ProposalResponsePackage.ProposalResponse refusal(String message) {
        return ProposalResponsePackage.ProposalResponse.newBuilder().setVersion(1).setResponse(
                ProposalResponsePackage.Response.newBuilder().setStatus(500).setMessage(message)).build();
    }

    private ProposalResponsePackage.ProposalResponse endorsement(Chaincode.ChaincodeID chaincodeId, ByteString result,
                                                                 Map<String, String> writes) throws Exception {
        KvRwset.KVRWSet.Builder rwset = KvRwset.KVRWSet.newBuilder();
        writes.forEach((key, value) -> rwset.addWrites(KvRwset.KVWrite.newBuilder()
                .setKey(key).setValue(ByteString.copyFromUtf8(value))));
        ProposalResponsePackage.Response response = ProposalResponsePackage.Response.newBuilder()
                .setStatus(200).setPayload(result).build();
        // The payload carries no proposal hash and the write set has no reads, unlike a real
        // peer's proposal response.
        ByteString payload = ProposalResponsePackage.ProposalResponsePayload.newBuilder().setExtension(
                ProposalPackage.ChaincodeAction.newBuilder().setChaincodeId(chaincodeId).setResponse(response)
                        .setResults(Rwset.TxReadWriteSet.newBuilder().setDataModel(Rwset.TxReadWriteSet.DataModel.KV)
                                .addNsRwset(Rwset.NsReadWriteSet.newBuilder().setNamespace(chaincodeId.getName())
                                        .setRwset(rwset.build().toByteString())).build().toByteString())
                        .build().toByteString()).build().toByteString();
        return ProposalResponsePackage.ProposalResponse.newBuilder().setVersion(1).setResponse(response)
                .setPayload(payload).setEndorsement(ProposalResponsePackage.Endorsement.newBuilder()
                        .setEndorser(peerIdentity)
                        .setSignature(ByteString.copyFrom(CaStub.sign(peerKey.getPrivate(), payload.concat(peerIdentity).toByteArray()))))
                .build();
    }

    /** Applies the writes that the transaction's endorsement computed and tells the listeners. */
    private synchronized void commit(Common.Envelope envelope) throws Exception {
        Common.Payload payload = Common.Payload.parseFrom(envelope.getPayload());
        TransactionPackage.ChaincodeActionPayload action = TransactionPackage.ChaincodeActionPayload.parseFrom(
                TransactionPackage.Transaction.parseFrom(payload.getData()).getActions(0).getPayload());
        ByteString results = ProposalPackage.ChaincodeAction.parseFrom(ProposalResponsePackage.ProposalResponsePayload
                .parseFrom(action.getAction().getProposalResponsePayload()).getExtension()).getResults();
        for (Rwset.NsReadWriteSet namespace : Rwset.TxReadWriteSet.parseFrom(results).getNsRwsetList()) {
            for (KvRwset.KVWrite write : KvRwset.KVRWSet.parseFrom(namespace.getRwset()).getWritesList()) {
                state.put(write.getKey(), write.getValue().toStringUtf8());
            }
        }
        List<EventsPackage.FilteredTransaction> transactions = new ArrayList<>();
        transactions.add(EventsPackage.FilteredTransaction.newBuilder()
                .setTxid(Common.ChannelHeader.parseFrom(payload.getHeader().getChannelHeader()).getTxId())
                .setType(Common.HeaderType.ENDORSER_TRANSACTION)
                .setTxValidationCode(TransactionPackage.TxValidationCode.VALID).build());
        EventsPackage.DeliverResponse block = filteredBlock(height++, transactions);
        for (StreamObserver<EventsPackage.DeliverResponse> listener : listeners) {
            try {
                listener.onNext(block);
            } catch (RuntimeException e) {
                listeners.remove(listener);
            }
        }
    }

    private static EventsPackage.DeliverResponse filteredBlock(long number, List<EventsPackage.FilteredTransaction> transactions) {
        return EventsPackage.DeliverResponse.newBuilder().setFilteredBlock(EventsPackage.FilteredBlock.newBuilder()
                .setChannelId(CHANNEL).setNumber(number).addAllFilteredTransactions(transactions)).build();
    }

    /** Block 0: the channel's config, with the MSP whose root is the stand-in CA's. */
    private Common.Block configBlock() {
        // The block holds only the application MSP, without the orderer group, policies,
        // signatures and metadata that a real config block carries.
        Configtx.ConfigGroup org = Configtx.ConfigGroup.newBuilder().putValues("MSP", Configtx.ConfigValue.newBuilder()
                .setValue(MspConfigPackage.MSPConfig.newBuilder().setType(0).setConfig(MspConfigPackage.FabricMSPConfig
                        .newBuilder().setName(MSP_ID).addRootCerts(ByteString.copyFromUtf8(ca.rootCertPem))
                        .build().toByteString()).build().toByteString()).build()).build();
        Configtx.ConfigGroup channel = Configtx.ConfigGroup.newBuilder().putGroups("Application",
                Configtx.ConfigGroup.newBuilder().putGroups(MSP_ID, org).build()).build();
        Common.Payload payload = Common.Payload.newBuilder()
                .setHeader(Common.Header.newBuilder().setChannelHeader(Common.ChannelHeader.newBuilder()
                        .setType(Common.HeaderType.CONFIG_VALUE).setChannelId(CHANNEL).build().toByteString()))
                .setData(Configtx.ConfigEnvelope.newBuilder().setConfig(Configtx.Config.newBuilder()
                        .setChannelGroup(channel)).build().toByteString()).build();
        return Common.Block.newBuilder().setHeader(Common.BlockHeader.newBuilder().setNumber(0))
                .setData(Common.BlockData.newBuilder().addData(Common.Envelope.newBuilder()
                        .setPayload(payload.toByteString()).build().toByteString())).build();
    }

    private static ByteString identity(String certPem) {
        return Identities.SerializedIdentity.newBuilder().setMspid(MSP_ID)
                .setIdBytes(ByteString.copyFrom(certPem, StandardCharsets.UTF_8)).build().toByteString();
    }

    interface Handler<T> {
        void accept(T value) throws Exception;
    }

    /** A client stream: each message to the handler, its end to the closer. */
    private static class Receiver<T extends Message> implements StreamObserver<T> {
        private final Handler<T> handler;
        private final Runnable closer;

        Receiver(Handler<T> handler, Runnable closer) {
            this.handler = handler;
            this.closer = closer;
        }

        @Override
        public void onNext(T value) {
            try {
                handler.accept(value);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void onError(Throwable t) {
        }

        @Override
        public void onCompleted() {
            closer.run();
        }
    }
}
