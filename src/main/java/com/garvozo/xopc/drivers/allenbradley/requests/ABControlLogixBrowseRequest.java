/*
 * Runs a multi-step browse of a ControlLogix controller's symbols as a request state machine, then
 * turns the gathered tags into a tree of browse nodes. The constructor seeds the tag manager with
 * built-in data types and root tags and queues the first symbol browse. The host then alternates
 * sendMessage and receiveMessage, and receiveMessage routes each reply by browseStep to a handler
 * that feeds the tag manager and queues the next request in requestList. Steps run Browse,
 * KickTimer, then either GetKTInstanceIDAttributes and GetProgramAttributes or straight to
 * GetTemplates, and end with GetTagAttributes; a step with nothing left to ask falls through to
 * the next one within the same reply. The static helpers build the node tree, index it by address
 * and filter it by a starting address.
 */
package com.garvozo.xopc.drivers.allenbradley.requests;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.xopc.driver.api.BrowseOperation;
import com.garvozo.xopc.driver.api.DriverState;
import com.garvozo.xopc.driver.api.browsing.AbstractBrowseNode;
import com.garvozo.xopc.driver.api.browsing.BrowseNode;
import com.garvozo.xopc.driver.api.browsing.BrowseNodeType;
import com.garvozo.xopc.driver.api.browsing.DataVariableNode;
import com.garvozo.xopc.driver.api.browsing.FolderNode;
import com.garvozo.xopc.driver.api.requests.FailureType;
import com.garvozo.xopc.driver.api.requests.ReceiveAction;
import com.garvozo.xopc.driver.api.requests.Request;
import com.garvozo.xopc.driver.api.requests.RequestPriority;
import com.garvozo.xopc.driver.util.AddressNotFoundException;
import com.garvozo.xopc.drivers.allenbradley.ControlLogixDriver;
import com.garvozo.xopc.drivers.allenbradley.address.ABControlLogixAddress;
import com.garvozo.xopc.drivers.allenbradley.transport.ABResponseData;
import com.garvozo.xopc.drivers.allenbradley.transport.ABResponseOperation;
import com.garvozo.xopc.drivers.allenbradley.transport.ABResponseStatus;
import com.garvozo.xopc.drivers.allenbradley.transport.ITransport;
import com.garvozo.xopc.drivers.allenbradley.transport.tag.ABControlLogixDataType;
import com.garvozo.xopc.drivers.allenbradley.transport.tag.ABControlLogixTag;
import com.garvozo.xopc.drivers.allenbradley.transport.tag.ABControlLogixTagManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.milo.opcua.stack.core.OpcUaDataType;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;

/**
 * One instance carries one browse from start to end: no method sets browseStep back to Browse, so
 * each new browse needs a new instance.
 */
public class ABControlLogixBrowseRequest implements Request<byte[]> {
	/**
	 * Sub-logger of the driver's own logger; it takes the per-step trace output, while classLog
	 * takes the start, finish and failure messages.
	 */
	private final LoggerEx log;
	/**
	 * Class-level log4j logger, so these messages can be enabled apart from the driver's logger.
	 */
	private final LoggerEx classLog;

	// State variables
	private BrowseStepTypes browseStep;
	/**
	 * Requests waiting to go out, as returned by transport.combineRequests; sendMessage writes
	 * only element 0, and receiveMessage empties the list before each handler, so an empty list
	 * after a handler means nothing more is queued.
	 */
	private List<ByteBuffer> requestList;
	private ControlLogixDriver driver;
	private ITransport transport;
	private ABControlLogixTagManager tagManager;
	private RequestPriority priority;
	/**
	 * Zero means no reply is expected: receiveMessage then answers PostAgain and ignores the
	 * message, and sendMessage writes nothing. It is set from transport.updateTransaction in
	 * sendMessage and reset to 0 in fail; volatile because it is read from both the send and
	 * receive paths.
	 */
	private volatile int transaction;

	// Browse specific variables
	private BrowseOperation browseOperation;
	/**
	 * Container whose symbols are being listed; handleBrowseReply parses replies against it, and
	 * processNextBrowse(lastTag) continues listing it after the last tag returned.
	 */
	private ABControlLogixAddress currentAddress;
	/**
	 * Resume point for paging program instances: set to 0 when the KickTimer step starts, then to
	 * the last instance id of each reply.
	 */
	private short fromKTInstance;
	/**
	 * Instance whose attributes were last requested; the reply carries no id of its own, so this
	 * value tells handleInstanceAttributeReply which instance the data belongs to.
	 */
	private short currentKTInstance;
	/**
	 * Program instance whose attributes were last requested, passed to handleMapIDReply for the
	 * same reason.
	 */
	private short currentProgramInstance;
	/**
	 * Format code of the data type whose template is being read; set to 0 once a template is
	 * processed, so processNextDataType moves on to the next type missing a definition.
	 */
	private int currentTemplateID;
	/**
	 * Addresses of the current tag-attribute batch, in the order their requests were built;
	 * handleGetTagAttributesMessage pairs the i-th reply with the i-th address, so the two orders
	 * must match.
	 */
	private List<ABControlLogixAddress> currentAttributeAddress;
	private int timeout;
	/**
	 * Collects template bytes across partial replies until the template is complete; 64 * 4096
	 * gives 262,144 bytes.
	 */
	private ByteBuffer cache;

	/**
	 * Steps listed in the order a browse passes through them; sendMessage and rebuildRequest also
	 * branch on the current step.
	 */
	private enum BrowseStepTypes {
		Browse,
		KickTimer,
		GetKTInstanceIDAttributes,
		GetProgramAttributes,
		GetTemplates,
		GetTagAttributes
	}

	/**
	 * Leaves the first request in requestList and browseStep at Browse; the host is expected to
	 * call sendMessage next.
	 */
	public ABControlLogixBrowseRequest(BrowseOperation browseOperation,
	                                   ControlLogixDriver driver, ITransport transport,
	                                   ABControlLogixTagManager tagManager,
	                                   RequestPriority priority) {
		this.browseOperation = browseOperation;
		this.driver = driver;
		this.transport = transport;
		this.tagManager = tagManager;
		// Read once here, so a later change to the driver's timeout does not reach a browse
		// already under way.
		this.timeout = driver.getTimeout();
		this.priority = priority;

		// Create our loggers
		log = driver.getLogger().createSubLogger(getClass());
		classLog = new LoggerEx(Logger.getLogger(ABControlLogixBrowseRequest.class.getName()));

		classLog.debugf("[%s] ControlLogix browse request created.", driver.getName());

		// Pre-create known data types and tags
		createKnownDataTypes();
		// Data types are registered first, then the fixed tags; the root lookup just below relies
		// on the tags added by createKnownTags.
		createKnownTags();

		// Buffer used to assemble template data across partial responses
		cache = ByteBuffer.allocate(64 * 4096);

		// Start browse
		currentAttributeAddress = new ArrayList<ABControlLogixAddress>();

		// If the root address cannot be built, the browse is reported failed at once and
		// requestList stays null, so isRetryAllowed returns false.
		try {
			ABControlLogixTag rootTag = this.tagManager.findTag("");
			currentAddress = new ABControlLogixAddress("Global", rootTag);
			List<ByteBuffer> requests = new ArrayList<ByteBuffer>();
			// The first request lists the Global container under the root tag; later requests come
			// from the processNext methods.
			requests.add(this.transport.createBrowseRequest(currentAddress, 0));
			// Every step passes false here except the tag-attribute step, which alone passes true
			// to combineRequests.
			requestList = this.transport.combineRequests(requests, false);
			browseStep = BrowseStepTypes.Browse;
			log.debugf("[%s] Browse request created.", driver.getName());
			classLog.infof("[%s] Creating browse request using %s priority.", driver.getName(), priority.name());
		} catch (AddressNotFoundException e) {
			log.errorf("[%s] Browse Request request failed due to exception creating root ControlLogix address.", driver.getName());
			classLog.errorf("[%s] Browse Request request failed due to exception creating root ControlLogix address.", driver.getName());
			// Reported from inside the constructor, so the caller gets the failure before the
			// object is ever sent.
			driver.notifyBrowseRequestComplete(false, browseOperation);
		}
	}

	/**
	 * Registers fixed format codes so templates and tag types that use them resolve without a
	 * controller read. The three integer types each get one boolean member per bit, named by bit
	 * number, 8, 16 and 32 members. The eight bit types pair code 0x0NC1 with mask 1 << N, so
	 * 0x03C1 carries mask 8 and 0x07C1 carries mask 128.
	 */
	private void createKnownDataTypes() {
		tagManager.addDataType(new ABControlLogixDataType(null, 0, (short) 0x1000, null, 0));
		tagManager.addDataType(new ABControlLogixDataType(null, 0, (short) 0x1068, null, 0));
		tagManager.addDataType(new ABControlLogixDataType(null, 0, (short) 0x1069, null, 0));
		tagManager.addDataType(new ABControlLogixDataType(null, 0, (short) 0x1070, null, 0));
		tagManager.addDataType(new ABControlLogixDataType(null, 0, (short) 0x0000, OpcUaDataType.String, 0)); // STRING

		// Add integer types with one boolean member per bit
		ABControlLogixDataType datatype = new ABControlLogixDataType(null, 0, (short) 0x00C2, OpcUaDataType.SByte, 1);
		// Member names are "0" through "7", so a bit of this type is addressed as its index after
		// a dot, which lookupBrowseNode parses back.
		for (int i = 0; i < 8; i++) {
			datatype.addMember(0, (short) i, (short) 0x00C1, 0, Integer.toString(i));
		}

		tagManager.addDataType(datatype);

		datatype = new ABControlLogixDataType(null, 0, (short) 0x00C3, OpcUaDataType.Int16, 2);
		for (int i = 0; i < 16; i++) {
			datatype.addMember(0, (short) i, (short) 0x00C1, 0, Integer.toString(i));
		}
		tagManager.addDataType(datatype);

		datatype = new ABControlLogixDataType(null, 0, (short) 0x00C4, OpcUaDataType.Int32, 4);
		for (int i = 0; i < 32; i++) {
			datatype.addMember(0, (short) i, (short) 0x00C1, 0, Integer.toString(i));
		}
		tagManager.addDataType(datatype);

		tagManager.addDataType(new ABControlLogixDataType(null, 0, (short) 0x00C5, OpcUaDataType.Int64, 8));  // LINT
		tagManager.addDataType(new ABControlLogixDataType(null, 0, (short) 0x00CA, OpcUaDataType.Float, 4));   // REAL
		tagManager.addDataType(new ABControlLogixDataType(null, 0, (short) 0x00D4, OpcUaDataType.Boolean, 1));

		// Add known boolean bit types
		tagManager.addDataType(new ABControlLogixDataType(null, 0, "", (short) 0x00C1, OpcUaDataType.Boolean, 0, 0, 1, 1L));
		tagManager.addDataType(new ABControlLogixDataType(null, 0, "", (short) 0x01C1, OpcUaDataType.Boolean, 0, 0, 1, 2L));
		tagManager.addDataType(new ABControlLogixDataType(null, 0, "", (short) 0x02C1, OpcUaDataType.Boolean, 0, 0, 1, 4L));
		tagManager.addDataType(new ABControlLogixDataType(null, 0, "", (short) 0x03C1, OpcUaDataType.Boolean, 0, 0, 1, 8L));
		tagManager.addDataType(new ABControlLogixDataType(null, 0, "", (short) 0x04C1, OpcUaDataType.Boolean, 0, 0, 1, 16L));
		tagManager.addDataType(new ABControlLogixDataType(null, 0, "", (short) 0x05C1, OpcUaDataType.Boolean, 0, 0, 1, 32L));
		tagManager.addDataType(new ABControlLogixDataType(null, 0, "", (short) 0x06C1, OpcUaDataType.Boolean, 0, 0, 1, 64L));
		tagManager.addDataType(new ABControlLogixDataType(null, 0, "", (short) 0x07C1, OpcUaDataType.Boolean, 0, 0, 1, 128L));
	}

	/**
	 * Adds an unnamed root tag and a child named Global beneath it; the constructor builds its
	 * first address on Global, and processNextBrowse(lastTag) compares against that name.
	 */
	private void createKnownTags() {
		ABControlLogixTag rootTag = tagManager.addTag(null, (short) 0x0000, "", (short) 0x1000);
		tagManager.addTag(rootTag, (short) 0x0001, "Global", (short) 0x1001);
	}

	/**
	 * Clears the transaction in both the transport and this request first, so a reply that arrives
	 * late is ignored by receiveMessage. A timeout ends the browse and reports a lost connection
	 * only when transport.notifyTimeout returns true; otherwise nothing more is done here. Any
	 * other failure type ends the browse with failure at once.
	 */
	public void fail(FailureType type, DriverState state, Exception ex) {
		int trans = getTransaction();
		transport.resetTransaction(trans);
		setTransaction(0);

		if (type.equals(FailureType.TIMEOUT)) {
			if (transport.notifyTimeout(trans)) {
				log.warnf("[%s] Browse aborted due to 3 consecutive timeouts.", driver.getName());
				classLog.warnf("[%s] Browse aborted due to 3 consecutive timeouts.", driver.getName());
				driver.notifyBrowseRequestComplete(false, browseOperation);
				driver.channelConnectionLost();
			}
		} else {
			log.infof("[%s] Browse request failed because fail type is other than TIMEOUT, type = %s.", driver.getName(), type);
			classLog.warnf("[%s] Browse request failed because fail type is other than TIMEOUT, type = %s.", driver.getName(), type);
			// Non-timeout failures skip the timeout counter entirely and do not report a lost
			// connection.
			driver.notifyBrowseRequestComplete(false, browseOperation);
		}
	}

	/**
	 * Retry is offered only while a request is queued; after the constructor fails, or once every
	 * step is done, there is nothing to resend.
	 */
	@Override
	public boolean isRetryAllowed() {
		return requestList != null && !requestList.isEmpty();
	}

	/**
	 * The key is the current transaction number, so it changes on every send and reads 0 between a
	 * failure and the next send.
	 */
	@Override
	public Object getKey() {
		return getTransaction();
	}

	private int getTransaction() {
		return transaction;
	}

	private void setTransaction(int transaction) {
		this.transaction = transaction;
	}

	public int getTimeout() {
		return timeout;
	}

	/**
	 * Returns PostAgain while more requests are queued and Done when the browse is over. CONNECT
	 * and DISCONNECT replies are handled before any step logic; every other reply goes to the
	 * handler for browseStep. The browse is reported complete only when, after handling, no
	 * request is queued and the action is still Done.
	 */
	@Override
	public ReceiveAction receiveMessage(byte[] message, Object key) {
		// Don't continue browse if the channel is no longer enabled
		if (!driver.isSafeToBrowse()) {
			// Checked before the transaction test, so a channel that is no longer safe to browse
			// ends the browse even on a reply that was not expected.
			driver.notifyBrowseRequestComplete(false, browseOperation);
			return ReceiveAction.Done;
		}

		// Ignore responses when we don't expect them.
		if (getTransaction() == 0) {
			// No send is outstanding, so this message is not an answer to this request.
			return ReceiveAction.PostAgain;
		}

		// Assume successful completion unless compelled differently
		ReceiveAction action = ReceiveAction.Done;

		// Get request data from response
		ByteBuffer buf = ByteBuffer.allocate(message.length);
		// The message is copied into a new buffer and switched to little-endian after the put, so
		// the transport parses the copy and never touches the caller's array.
		buf.put(message);
		buf.order(ByteOrder.LITTLE_ENDIAN);

		// Only the first result is read for most steps; the tag-attribute step walks all of them,
		// one per batched request.
		List<ABResponseData> results = transport.handleReply(buf);

		if (results != null && !results.isEmpty()) {
			ABResponseData data = results.get(0);
			ABResponseOperation operation = data.getOperation();
			// A failed connect resets the transport's combined request with combineRequests(null,
			// true) and rebuilds the current step's request through rebuildRequest. A successful
			// connect leaves requestList as it was, so the pending request goes out again through
			// the queue check below.
			if (operation == ABResponseOperation.CONNECT) {
				if (data.getStatus() != ABResponseStatus.GENERAL_SUCCESS) {
					// Failed to create new connection, try again
					transport.combineRequests(null, true);
					rebuildRequest();
					action = ReceiveAction.PostAgain;
				}
			} else if (operation == ABResponseOperation.DISCONNECT) {
				// Closed connection gracefully, continue
				action = ReceiveAction.PostAgain;
			} else {
				// Clear out request list
				requestList.clear();

				// requestList was emptied just above, so a handler that queues nothing leaves it
				// empty and, with Done, ends the browse. Each case logs when its handler moved
				// browseStep on to a later step.
				switch (browseStep) {
					case Browse:
						action = handleBrowseMessage(results);
						if (browseStep != BrowseStepTypes.Browse && log.isTraceEnabled()) {
							log.tracef("Added %d tags.", tagManager.getTagCount());
						}
						break;
					case KickTimer:
						action = handleKickTimerMessage(results);
						if (browseStep != BrowseStepTypes.KickTimer && log.isTraceEnabled()) {
							log.trace("Reading program references complete.");
						}
						break;
					case GetKTInstanceIDAttributes:
						action = handleKTInstanceIDAttributeMessage(results);
						if (browseStep != BrowseStepTypes.GetKTInstanceIDAttributes && log.isTraceEnabled()) {
							log.trace(String.format("[%s] Reading program cross references complete.", driver.getName()));
						}
						break;
					case GetProgramAttributes:
						action = handleProgramAttributeMessage(results);
						if (browseStep != BrowseStepTypes.GetProgramAttributes && log.isTraceEnabled()) {
							log.trace("Reading program attributes complete.");
						}
						break;
					case GetTemplates:
						action = handleGetTemplateMessage(results);
						if (browseStep != BrowseStepTypes.GetTemplates && log.isTraceEnabled()) {
							log.tracef("Added %d template members", tagManager.getMemberDefCount());
						}
						break;
					case GetTagAttributes:
						action = handleGetTagAttributesMessage(results);
						// GetTagAttributes is the last step, so its end is judged by the action
						// rather than by a step change.
						if (action == ReceiveAction.Done && log.isTraceEnabled()) {
							log.trace("Reading tag attributes complete.");
						}
						break;
					default:
						log.trace("Unknown BrowseStepType specified: " + browseStep);
						break;
				}

			}

			// Process appropriately depending on if the request list is currently empty or not
			if (!requestList.isEmpty()) {
				// Not empty, so continue receive/post loop
				action = ReceiveAction.PostAgain;
			} else {
				// Reached only with nothing queued. A queued request always turns the action into
				// PostAgain first, whatever the handler returned.
				if (action == ReceiveAction.Done) {
					// All steps done, notify the driver that the browse is complete
					log.tracef("[%s] Creating browse nodes.", driver.getName());
					classLog.infof("[%s] Creating browse nodes.", driver.getName());
					driver.notifyBrowseRequestComplete(true, browseOperation);
					log.tracef("[%s] Browse complete.", driver.getName());
					classLog.infof("[%s] Browse complete.", driver.getName());
				}
			}
		} else {
			// An empty or null result list ends this request with Done without calling
			// notifyBrowseRequestComplete.
			action = ReceiveAction.Done;
		}

		return action;
	}

	/**
	 * Re-queues the current step's request after a failed connect by calling the same processNext
	 * method that step uses to advance.
	 */
	private void rebuildRequest() {
		switch (browseStep) {
			case Browse:
				processNextBrowse();
				break;
			case KickTimer:
				processNextKickTimer();
				break;
			case GetKTInstanceIDAttributes:
				processNextKTInstanceAttribute();
				break;
			case GetProgramAttributes:
				processNextProgramAttributes();
				break;
			case GetTemplates:
				processNextDataType();
				break;
			case GetTagAttributes:
				processNextTagAttributes();
				break;
			default:
				log.trace("Unknown BrowseStepType specified: " + browseStep);
				break;
		}
	}

	/**
	 * Last tag returned by a successful browse reply; a bad-status reply resumes listing after it.
	 */
	private ABControlLogixTag lastRequestedTag = null;
	/**
	 * Reset to 3 on each successful browse reply and lowered on each bad-status retry; it starts
	 * at 0, so a bad reply before any success is not retried.
	 */
	private int retryCnt;

	/**
	 * Parses a symbol-listing reply and queues the next listing request; when none is queued,
	 * moves to the KickTimer step within the same call.
	 */
	private ReceiveAction handleBrowseMessage(List<ABResponseData> results) {
		ReceiveAction action = ReceiveAction.Done;

		if (!results.isEmpty()) {
			ABResponseData data = results.get(0);

			ABResponseStatus status = data.getStatus();
			if (status == ABResponseStatus.GENERAL_SUCCESS) {
				ABControlLogixTag lastTag = null;
				try {
					// An exception from the tag manager is logged and treated as no tag, which
					// sends the browse on to the next container still to be listed.
					lastTag = tagManager.handleBrowseReply(currentAddress, data);
					lastRequestedTag = lastTag;
					retryCnt = 3;
				} catch (Exception ex) {
					log.error("Exception encountered handling browse request.", ex);
				}

				if (lastTag != null) {
					// A partial reply continues the same container after its last tag; a complete
					// one moves on to the next container the tag manager still has to list.
					if (data.getPartialResponse()) {
						action = processNextBrowse(lastTag) ? ReceiveAction.PostAgain : ReceiveAction.Done;

						log.tracef("Partial browse response received for tag \"%s\".", lastTag.getTagName());
					} else {
						action = processNextBrowse() ? ReceiveAction.PostAgain : ReceiveAction.Done;

						log.tracef("Complete browse response received for tag \"%s\".", lastTag.getTagName());
					}
				} else {
					action = processNextBrowse() ? ReceiveAction.PostAgain : ReceiveAction.Done;
				}
			} else {
				// Bad status with retries left re-requests from lastRequestedTag. With retryCnt at
				// 3, three bad replies in a row are retried at counts 3, 2 and 1; a fourth finds
				// 0, the action stays Done and the Browse step ends.
				if (lastRequestedTag != null && retryCnt > 0) {
					// Bad status means we need to retry.
					log.info(String.format("[%s] Bad status received for browse request, retying. retryCnt=%d, lastTag=%s",
					                       driver.getName(), retryCnt, lastRequestedTag.getTagName()));
					action = processNextBrowse(lastRequestedTag) ? ReceiveAction.PostAgain : ReceiveAction.Done;
					retryCnt--;
				}
			}

			// Done here means no container is left to list, so the step switches to KickTimer and
			// paging restarts from instance 0.
			if (action == ReceiveAction.Done) {
				log.tracef("Browsing complete. Added %d tags.", tagManager.getAddedTagCount());

				// Switch TO kicktimer step
				browseStep = BrowseStepTypes.KickTimer;

				// Get program instances
				fromKTInstance = 0;
				action = processNextKickTimer() ? ReceiveAction.PostAgain : ReceiveAction.Done;
			}
		} else {
			log.warnf("No information returned from browse request. Current address: %s", currentAddress.getAddress());
		}

		return action;
	}

	/**
	 * Pages through program instances, then reads each instance's attributes. When no instance
	 * needs attributes, it skips straight to GetTemplates and then GetTagAttributes in the same
	 * call. Bad status or an unreadable reply leaves the action Done with nothing queued, which
	 * ends the whole browse as completed.
	 */
	private ReceiveAction handleKickTimerMessage(List<ABResponseData> results) {
		ReceiveAction action = ReceiveAction.Done;

		if (!results.isEmpty()) {
			ABResponseData data = results.get(0);

			ABResponseStatus status = data.getStatus();
			if (status == ABResponseStatus.GENERAL_SUCCESS) {
				// The returned value is the last instance id in the reply, or null when the reply
				// could not be handled.
				Short lastKTInstance = tagManager.handleKickTimerReply(data.getBuf());
				if (lastKTInstance != null) {
					fromKTInstance = lastKTInstance;
					if (data.getPartialResponse()) {
						// Get more program instances
						action = processNextKickTimer() ? ReceiveAction.PostAgain : ReceiveAction.Done;
					} else {
						// Get attributes
						action = processNextKTInstanceAttribute() ? ReceiveAction.PostAgain : ReceiveAction.Done;
						// No instance lacks attributes, so both attribute steps are skipped.
						if (action == ReceiveAction.Done) {
							// Switch TO get_templates step
							browseStep = BrowseStepTypes.GetTemplates;
							action = processNextDataType() ? ReceiveAction.PostAgain : ReceiveAction.Done;
							if (action == ReceiveAction.Done) {
								// Switch TO get_tag_attributes step
								browseStep = BrowseStepTypes.GetTagAttributes;
								// Falls through once more when no template is missing, so one
								// reply can carry the browse across several steps.
								action = processNextTagAttributes() ? ReceiveAction.PostAgain : ReceiveAction.Done;
							}
						} else {
							// Switch TO get_kt_instance_id_attributes step
							browseStep = BrowseStepTypes.GetKTInstanceIDAttributes;
						}
					}
				} else {
					// Leaves the action Done with nothing queued, so receiveMessage reports the
					// browse complete with whatever was gathered so far.
					log.warn("Error processing KT instance IDs.");
				}
			} else {
				log.warn("Error reading KT instance IDs.");
			}
		} else {
			log.warn("No information returned from KT request.");
		}

		return action;
	}

	/**
	 * Stores attributes for currentKTInstance and requests the next missing instance; when none is
	 * left, moves to GetProgramAttributes and, if that has nothing either, to GetTagAttributes.
	 */
	private ReceiveAction handleKTInstanceIDAttributeMessage(List<ABResponseData> results) {
		ReceiveAction action = ReceiveAction.Done;

		if (!results.isEmpty()) {
			ABResponseData data = results.get(0);

			ABResponseStatus status = data.getStatus();
			if (status == ABResponseStatus.GENERAL_SUCCESS) {
				// The attribute reply is matched to the instance through currentKTInstance, set
				// when the request was built.
				if (tagManager.handleInstanceAttributeReply(currentKTInstance, data.getBuf())) {
					action = processNextKTInstanceAttribute() ? ReceiveAction.PostAgain : ReceiveAction.Done;
					// The chain jumps to GetTagAttributes when no program needs attributes, so
					// GetTemplates does not run on this path in that case.
					if (action == ReceiveAction.Done) {
						// Switch TO get_program_attributes step
						browseStep = BrowseStepTypes.GetProgramAttributes;
						action = processNextProgramAttributes() ? ReceiveAction.PostAgain : ReceiveAction.Done;
						if (action == ReceiveAction.Done) {
							// Switch TO get_tag_attributes step
							browseStep = BrowseStepTypes.GetTagAttributes;
							action = processNextTagAttributes() ? ReceiveAction.PostAgain : ReceiveAction.Done;
						}
					}
				} else {
					log.warnf("Error processing KT instance attributes for instance id of %h.", currentKTInstance & 0xFFFF);
				}
			} else {
				log.warnf("Error processing KT instance attributes for instance id of %h.", currentKTInstance & 0xFFFF);
			}
		} else {
			log.warnf("No data returned while reading KT instance attributes for instance id of %h.", currentKTInstance & 0xFFFF);
		}

		return action;
	}

	/**
	 * Stores program attributes for currentProgramInstance and requests the next program still
	 * missing them; when none is left, moves to GetTemplates, then to GetTagAttributes.
	 */
	private ReceiveAction handleProgramAttributeMessage(List<ABResponseData> results) {
		ReceiveAction action = ReceiveAction.Done;

		if (!results.isEmpty()) {
			ABResponseData data = results.get(0);

			ABResponseStatus status = data.getStatus();
			if (status == ABResponseStatus.GENERAL_SUCCESS) {
				// A false return logs a warning and leaves nothing queued, which ends the browse
				// as complete.
				if (tagManager.handleMapIDReply(currentProgramInstance, data.getBuf())) {
					action = processNextProgramAttributes() ? ReceiveAction.PostAgain : ReceiveAction.Done;
					if (action == ReceiveAction.Done) {
						// Switch TO get_templates step
						browseStep = BrowseStepTypes.GetTemplates;
						action = processNextDataType() ? ReceiveAction.PostAgain : ReceiveAction.Done;
						if (action == ReceiveAction.Done) {
							// Switch TO get_tag_attributes step
							browseStep = BrowseStepTypes.GetTagAttributes;
							action = processNextTagAttributes() ? ReceiveAction.PostAgain : ReceiveAction.Done;
						}
					}
				} else {
					log.warnf("Error processing program instance attributes for instance id of %h.", currentProgramInstance & 0xFFFF);
				}
			} else {
				log.warnf("Error processing program instance attributes for instance id of %h.", currentProgramInstance & 0xFFFF);
			}
		} else {
			log.warnf("No data returned while reading program instance attributes for instance id of %h.", currentProgramInstance & 0xFFFF);
		}

		return action;
	}

	/**
	 * Serves both attribute and template replies for each data type. Bytes are gathered in cache
	 * until a non-partial reply arrives, then handed to the tag manager with that reply's
	 * operation. After each finished reply the next type is requested; when none is left, the step
	 * moves to GetTagAttributes.
	 */
	private ReceiveAction handleGetTemplateMessage(List<ABResponseData> results) {
		ReceiveAction action = ReceiveAction.Done;

		if (!results.isEmpty()) {
			ABResponseData data = results.get(0);

			// Handle template
			ABResponseStatus status = data.getStatus();
			if (status == ABResponseStatus.GENERAL_SUCCESS) {
				// A partial reply requests the rest starting at the number of bytes cached so far.
				// With a template size of 1000 and 480 bytes cached, the next request asks for
				// offset 480 and 520 bytes.
				if (data.getPartialResponse()) {
					if (log.isTraceEnabled()) {
						log.trace("Partial get template response received.");
					}

					// Put this portion of template info into our cache
					if (cache.limit() - cache.position() > data.getBuf().limit()) {
						// A chunk is appended only when the free space is strictly greater than
						// its size; otherwise it is dropped and only an error is logged, so later
						// offsets come from the shorter cache.
						cache.put(data.getBuf());
					} else {
						log.error("Template buffer is too small.");
					}

					// Get more template info
					action = processNextDataType(cache.position()) ? ReceiveAction.PostAgain : ReceiveAction.Done;
				} else {
					if (log.isTraceEnabled()) {
						log.trace("Complete get template response received.");
					}

					// Put this last bit of template info into our cache
					if (cache.limit() - cache.position() > data.getBuf().limit()) {
						cache.put(data.getBuf());
					} else {
						log.error("Template buffer is too small.");
					}
				}

				// Done here means the last piece has arrived; a failed follow-up request also
				// leaves Done and processes what is cached.
				if (action == ReceiveAction.Done) {
					// Get an array containing the entire template info
					cache.limit(cache.position());
					cache.position(0);

					// Process the intire template info
					if (tagManager.handleTemplateReply(currentTemplateID, cache, data.getOperation())) {
						log.tracef("Processed template for format code of %4h", currentTemplateID & 0xFFFF);
						// Reset only when the reply was handled; otherwise the same format code
						// stays current, and the next processNextDataType call looks at that type
						// first.
						currentTemplateID = 0;
					}

					// Emptied for the next type's replies whatever the result above.
					cache.clear();
				}
			}

			// Also reached on bad status, where nothing is cached and the browse simply asks for
			// the next type.
			if (action == ReceiveAction.Done) {
				// Get next data type template
				action = processNextDataType() ? ReceiveAction.PostAgain : ReceiveAction.Done;
			}

			// No data type is missing a template, so tag attributes are read next.
			if (action == ReceiveAction.Done) {
				if (log.isTraceEnabled()) {
					log.trace("Reading data type templates complete.");
				}
				// Switch TO get_tag_attributes step
				browseStep = BrowseStepTypes.GetTagAttributes;
				// Get tag attributes
				action = processNextTagAttributes() ? ReceiveAction.PostAgain : ReceiveAction.Done;
			}
		}

		return action;
	}

	/**
	 * Walks every reply in the batch: a success hands attributes to the tag manager for the
	 * matching tag, any other status flags that tag's offset as bad. The next batch is then
	 * queued, and Done is returned once no tag is left.
	 */
	private ReceiveAction handleGetTagAttributesMessage(List<ABResponseData> results) {
		int requestIndex = 0;

		for (ABResponseData attrData : results) {
			if (attrData.getStatus() == ABResponseStatus.GENERAL_SUCCESS) {
				log.tracef("Processing tag attribute for %s.", currentAttributeAddress.get(requestIndex).getAddress());
				// requestIndex follows the reply order, which must equal the order of
				// currentAttributeAddress built in processNextTagAttributes.
				tagManager.handleTagAttributeReply(currentAttributeAddress.get(requestIndex).getControlLogixTag(), attrData);
			} else {
				if (log.isTraceEnabled()) {
					log.tracef("Received invalid path while processing tag attribute for %s.", currentAttributeAddress.get(requestIndex).getAddress());
				}
				// A tag with a flagged offset is later left out of the browse tree by
				// createBrowseTagNode, with a warning.
				tagManager.setTagOffsetErrorFlag(currentAttributeAddress.get(requestIndex).getControlLogixTag());
			}

			requestIndex++;
		}

		return processNextTagAttributes() ? ReceiveAction.PostAgain : ReceiveAction.Done;
	}

	/**
	 * Builds a request that lists currentAddress again, starting after lastTag. Returns false only
	 * when the address cannot be built, which ends the Browse step in the caller.
	 */
	private boolean processNextBrowse(ABControlLogixTag lastTag) {
		// Create next request
		List<ByteBuffer> requests = new ArrayList<ByteBuffer>();

		try {
			log.tracef("Continuing browsing after tag %s", lastTag.getTagName());

			// The third argument is false when the container is Global and true for every other
			// container.
			ABControlLogixAddress nextAddress = new ABControlLogixAddress(currentAddress.getControlLogixTag().getSymbolicName(),
			                                                              lastTag,
			                                                              !currentAddress.getAddress().equals("Global"));

			ByteBuffer requestBuf = transport.createBrowseRequest(nextAddress, 0);
			requests.add(requestBuf);
		} catch (AddressNotFoundException e) {
			log.error(String.format("Error processing next browse tag. LastTag: %s", lastTag.getTagName()), e);
		}

		// Send request(s)
		if (!requests.isEmpty()) {
			requestList = transport.combineRequests(requests, false);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Takes the next tag the tag manager still has to list and queues a request for it; returns
	 * false when none remains, which ends the Browse step.
	 */
	private boolean processNextBrowse() {
		// Create next request
		List<ByteBuffer> requests = new ArrayList<ByteBuffer>();

		ABControlLogixTag tag = tagManager.getNextMissingBrowse();

		if (tag != null) {
			try {
				log.tracef("Browsing tag %s", tag.getTagName());

				ABControlLogixTag rootTag = tagManager.getRootTag();

				// currentAddress points at the tag itself for reply parsing and continuation,
				// while the request below is built on the root tag.
				currentAddress = new ABControlLogixAddress(tag.getSymbolicName(), tag, false);
				ABControlLogixAddress browseAddress = new ABControlLogixAddress(tag.getSymbolicName(), rootTag, true);

				ByteBuffer requestBuf = transport.createBrowseRequest(browseAddress, 0);

				requests.add(requestBuf);
			} catch (AddressNotFoundException e) {
				log.error(String.format("Error processing next browse tag. Tag: %s", tag.getTagName()), e);
			}
		}

		// Send request(s)
		if (!requests.isEmpty()) {
			requestList = transport.combineRequests(requests, false);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Queues one program-instance read starting at fromKTInstance; the list is never empty here,
	 * so it returns true every time.
	 */
	private boolean processNextKickTimer() {
		// Create next request
		List<ByteBuffer> requests = new ArrayList<ByteBuffer>();

		ByteBuffer requestBuf = transport.createGetProgramInstancesRequest(fromKTInstance);
		requests.add(requestBuf);

		if (log.isTraceEnabled()) {
			log.trace("Reading KT instance IDs.");
		}

		// Send request(s)
		if (!requests.isEmpty()) {
			requestList = transport.combineRequests(requests, false);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Queues an attribute read for the next instance the tag manager reports without them, or
	 * returns false when it reports none.
	 */
	private boolean processNextKTInstanceAttribute() {
		// Create next request
		List<ByteBuffer> requests = new ArrayList<ByteBuffer>();

		Short instanceID = tagManager.getNextMissingMapAttributes();

		if (instanceID != null) {
			log.tracef("Reading KT instance attributes for %h", instanceID & 0xFFFF);

			// Remembered so the reply handler can tell which instance the returned attributes
			// belong to.
			currentKTInstance = instanceID;

			ByteBuffer requestBuf = transport.createGetProgramInstanceAttributes(currentKTInstance);
			requests.add(requestBuf);
		}

		// Send request(s)
		if (!requests.isEmpty()) {
			requestList = transport.combineRequests(requests, false);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Queues an attribute read for the next program tag still missing its map id; returns false
	 * when none is left or its address cannot be built.
	 */
	private boolean processNextProgramAttributes() {
		// Create next request
		List<ByteBuffer> requests = new ArrayList<ByteBuffer>();

		ABControlLogixTag programTag = tagManager.getNextMissingMapID();

		if (programTag != null) {
			try {
				currentProgramInstance = programTag.getInstanceID();
				log.tracef("Reading program instance attributes for %h", currentProgramInstance & 0xFFFF);

				ABControlLogixAddress address = new ABControlLogixAddress(programTag.getTagName(), programTag, false);

				// A program is read without a parent address, unlike tag attributes.
				ByteBuffer requestBuf = transport.createGetAddressAttributesRequest(null, address);
				requests.add(requestBuf);
			} catch (AddressNotFoundException e) {
				log.error(String.format("Error building get program attribute request for %h", currentProgramInstance & 0xFFFF), e);
			}
		}

		// Send request(s)
		if (!requests.isEmpty()) {
			requestList = transport.combineRequests(requests, false);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Requests the rest of the current template from offset onward. It needs currentTemplateID to
	 * name a registered type with a known template size, since the lookup result is used without a
	 * null check.
	 */
	private boolean processNextDataType(int offset) {
		// Create next request
		List<ByteBuffer> requests = new ArrayList<ByteBuffer>();

		// Read the remainder of the template from the given offset
		ABControlLogixDataType clDataType = tagManager.findDataType((short) currentTemplateID);
		// Bytes left = full template size minus bytes already cached; 1000 - 480 gives 520.
		int bytesToRead = clDataType.getTemplateSize() - offset;

		ByteBuffer requestBuf = transport.createGetTemplateRequest(currentTemplateID, offset, bytesToRead);

		requests.add(requestBuf);

		log.tracef("Reading template for format code of %h", clDataType.getFormatCode() & 0xFFFF);

		// Send request(s)
		if (!requests.isEmpty()) {
			requestList = transport.combineRequests(requests, false);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Prefers reading the template of the current type when that type has a size but no definition
	 * yet. Otherwise it requests attributes of the next type missing a definition and makes that
	 * type current. Returns false when neither applies.
	 */
	private boolean processNextDataType() {
		// Create next request
		List<ByteBuffer> requests = new ArrayList<ByteBuffer>();

		ABControlLogixDataType clDataType = tagManager.findDataType((short) currentTemplateID);

		// After an attributes reply the current type has a template size, so the next call reads
		// the template itself from offset 0.
		if (clDataType != null && !clDataType.hasDefinition() && clDataType.hasTemplateSize()) {
			log.tracef("Reading template for format code of %4h",
			           clDataType.getFormatCode() & 0xFFFF);
			requests.add(transport.createGetTemplateRequest(currentTemplateID, 0, clDataType.getTemplateSize()));
		}

		if (requests.isEmpty()) {
			clDataType = tagManager.getNextMissingDefinition();

			if (clDataType != null) {
				log.tracef("Reading template attributes for format code of %4h",
				           clDataType.getFormatCode() & 0xFFFF);
				// Changing currentTemplateID here is what later replies are matched against.
				currentTemplateID = clDataType.getFormatCode();
				requests.add(transport.createGetTemplateAttributesRequest(currentTemplateID));
			}
		}

		// Send request(s)
		if (!requests.isEmpty()) {
			requestList = transport.combineRequests(requests, false);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Builds one batch of attribute reads for tags whose offsets are still missing. It returns
	 * false when the tag manager has none left, which ends the browse.
	 */
	private boolean processNextTagAttributes() {
		// Create next request
		List<ByteBuffer> requests = new ArrayList<ByteBuffer>();

		// Cleared first so the address list holds only this batch and stays aligned with the
		// replies.
		currentAttributeAddress.clear();

		// 15 is passed as the batch argument; null or an empty list leaves nothing queued.
		List<ABControlLogixTag> tagList = tagManager.getNextMissingTagOffset(15);

		if (tagList != null) {
			for (ABControlLogixTag tag : tagList) {
				try {
					log.tracef("Reading tag attributes for %s", tag.getTagName());
					ABControlLogixAddress parentAddress = null;
					ABControlLogixAddress address = new ABControlLogixAddress(tag.getTagPath(), tag, false);
					ABControlLogixTag parentTag = tag.getParent();

					// A parent address is sent only when the parent's type is browseable;
					// otherwise the request carries the tag's own address alone.
					if (parentTag != null && parentTag.getDataType().isBrowseable()) {
						parentAddress = new ABControlLogixAddress(parentTag.getTagPath(), parentTag, false);
					}

					ByteBuffer requestBuf = transport.createGetAddressAttributesRequest(parentAddress, address);

					requests.add(requestBuf);

					// Added only after the request was built, so a tag whose address fails is
					// skipped in both lists and the indexes still line up.
					currentAttributeAddress.add(address);
				} catch (AddressNotFoundException e) {
					// We only continue the browse, we don't display error messages
				}
			}
		}

		// Send request(s)
		if (!requests.isEmpty()) {
			// The only step that passes true to combineRequests.
			requestList = transport.combineRequests(requests, true);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Sends the first queued request without removing it; the list is cleared when the reply
	 * arrives, so a retry resends the same buffer.
	 */
	@Override
	public boolean sendMessage() {
		if (!requestList.isEmpty()) {
			ByteBuffer buf = requestList.get(0);

			// The tag-attribute step passes true, every other step false.
			setTransaction(transport.updateTransaction(buf, browseStep == BrowseStepTypes.GetTagAttributes));

			// A zero transaction means the transport cannot send yet; false is returned without
			// writing, as the trace line says.
			if (getTransaction() != 0) {
				// Rewound so the whole request is written even if the buffer was read before.
				buf.position(0);
				return driver.writeToChannel(buf);
			} else {
				log.tracef("Browse forward open - rescheduling... requestList.size: %d", requestList.size());
				return false;
			}
		} else {
			log.warn("Browse failed because requestList.size is 0.");
			return false;
		}
	}

	/**
	 * Adds a ROOT folder and, under it, a folder for each direct child of the root whose type is
	 * browseable or global and that has children; every tag below such a folder becomes a node. A
	 * null root adds nothing.
	 */
	public static void createBrowseNodes(List<BrowseNode> browseNodes, ABControlLogixTagManager tagManager, Logger log) {
		ABControlLogixTag rootTag = tagManager.getRootTag();

		if (rootTag != null) {
			FolderNode rootNode = new FolderNode("ROOT");
			browseNodes.add(rootNode);

			for (ABControlLogixTag tag : rootTag.getChilren().values()) {
				// Children of the root with no children of their own get no folder.
				if ((tag.getDataType().isBrowseable() || tag.getDataType().isGlobal()) && tag.hasChildren()) {
					FolderNode folderNode = new FolderNode(tag.getTagName());
					rootNode.addChild(folderNode);

					for (ABControlLogixTag childTag : tag.getChilren().values()) {
						createBrowseTagNode(folderNode, childTag, tagManager, log);
					}
				}
			}
		}
	}

	/**
	 * Hidden types add nothing. Arrays get a folder with one child folder per element; atomic tags
	 * become a variable directly under the parent; other tags get a folder that holds their
	 * members.
	 */
	private static void createBrowseTagNode(FolderNode parentNode, ABControlLogixTag tag, ABControlLogixTagManager tagManager, Logger log) {
		if (tag.getDataType().isHidden()) {
			// Don't browse hidden tags
		} else if (tag.isArray()) {
			FolderNode folderNode = new FolderNode(tag.getTagPath(), tag.getTagName(), tag.getTagName(), "");
			parentNode.addChild(folderNode);

			int arrayDim1 = tag.getArrayDimension1();
			int arrayDim2 = tag.getArrayDimension2();
			int arrayDim3 = tag.getArrayDimension3();

			// Dimensions are used from the first: three when all three are positive, two when the
			// first two are, otherwise one. Dimensions 2, 3, 0 give six elements, Name[0,0] to
			// Name[1,2].
			if (arrayDim1 > 0 && arrayDim2 > 0 && arrayDim3 > 0) {
				for (int ndx1 = 0; ndx1 < arrayDim1; ndx1++) {
					for (int ndx2 = 0; ndx2 < arrayDim2; ndx2++) {
						for (int ndx3 = 0; ndx3 < arrayDim3; ndx3++) {
							// Element paths join the tag path, a dot, the tag name and the index,
							// such as "Path.Name[1,2]".
							String tagName = String.format("%s[%d,%d,%d]", tag.getTagName(), ndx1, ndx2, ndx3);
							String tagPath = String.format("%s.%s[%d,%d,%d]", tag.getTagPath(), tag.getTagName(), ndx1, ndx2, ndx3);

							FolderNode arrayNode = new FolderNode(tagPath, tagName, tagName, "");
							folderNode.addChild(arrayNode);
							createBrowseTagNode(arrayNode, tagName, tagPath, tag, tagManager, log);
						}
					}
				}
			} else if (arrayDim1 > 0 && arrayDim2 > 0) {
				for (int ndx1 = 0; ndx1 < arrayDim1; ndx1++) {
					for (int ndx2 = 0; ndx2 < arrayDim2; ndx2++) {
						String tagName = String.format("%s[%d,%d]", tag.getTagName(), ndx1, ndx2);
						String tagPath = String.format("%s.%s[%d,%d]", tag.getTagPath(), tag.getTagName(), ndx1, ndx2);

						FolderNode arrayNode = new FolderNode(tagPath, tagName, tagName, "");
						folderNode.addChild(arrayNode);
						createBrowseTagNode(arrayNode, tagName, tagPath, tag, tagManager, log);
					}
				}
			} else {
				// A first dimension of 0 here adds no element folders, leaving an empty array
				// folder.
				for (int ndx1 = 0; ndx1 < arrayDim1; ndx1++) {
					String tagName = String.format("%s[%d]", tag.getTagName(), ndx1);
					String tagPath = String.format("%s.%s[%d]", tag.getTagPath(), tag.getTagName(), ndx1);

					FolderNode arrayNode = new FolderNode(tagPath, tagName, tagName, "");
					folderNode.addChild(arrayNode);
					createBrowseTagNode(arrayNode, tagName, tagPath, tag, tagManager, log);
				}
			}
		} else if (tag.getDataType().isAtomic()) {
			// No folder for an atomic tag: its variable node goes straight under the parent.
			createBrowseTagNode(parentNode, tag.getTagName(), tag.getTagPath(), tag, tagManager, log);
		} else {
			FolderNode node = new FolderNode(tag.getTagPath(), tag.getTagName(), tag.getTagName(), "");
			parentNode.addChild(node);
			createBrowseTagNode(node, tag.getTagName(), tag.getTagPath(), tag, tagManager, log);
		}
	}

	/**
	 * Atomic types become a variable only with a valid tag offset and a known OPC UA type, and
	 * never under an empty name. Types with members expand each member through
	 * createBrowseTagChildNodes. Types that are neither add nothing.
	 */
	private static void createBrowseTagNode(FolderNode parentNode, String tagName, String tagPath, ABControlLogixTag tag, ABControlLogixTagManager tagManager, Logger log) {
		ABControlLogixDataType clDataType = tag.getDataType();

		if (clDataType.isAtomic()) {
			if (tag.hasTagOffset() && clDataType.getDataType() != null) {
				// An empty name adds no node and logs nothing.
				if (!tagName.equals("")) {
					DataVariableNode dataNode = new DataVariableNode(tagPath, tagName, tagName, "", new DataValue(1083310080L), clDataType.getDataType());
					parentNode.addChild(dataNode);
				}
			} else {
				if (!tag.hasTagOffset()) {
					log.warn(String.format("Not including tag named %s in browse results because tag offset is invalid.", tagName));
				}

				if (clDataType.getDataType() == null) {
					log.warn(String.format("Not including tag named %s in browse results because data type is invalid.", tagName));
				}
			}
		} else if (clDataType.hasMembers()) {
			// A struct tag whose offset is invalid is dropped whole, members included.
			if (tag.hasTagOffset()) {
				for (ABControlLogixDataType childCLDataType : clDataType.getMembers()) {
					createBrowseTagChildNodes(parentNode, childCLDataType, tagName, tagPath, false, 0, tagManager);
				}
			} else {
				log.warn(String.format("Not including tag named %s in browse results because tag offset is invalid.", tagName));
			}
		}
	}

	/**
	 * Works on the type validateDataType returns, but takes names, array flags and dimensions from
	 * the member definition passed in. An array member gets a folder and one call per element; a
	 * type with members gets a folder and recursion; anything else becomes a variable node.
	 */
	private static void createBrowseTagChildNodes(AbstractBrowseNode parentNode, ABControlLogixDataType clDataType, String memberName, String tagPath, boolean buildingArray, int arrayIndex, ABControlLogixTagManager tagManager) {
		ABControlLogixDataType trueCLDataType = tagManager.validateDataType(clDataType);

		if (!trueCLDataType.isHidden()) {
			// buildingArray stops an array from expanding twice: the per-element calls pass true.
			// A member "Vals" of size 3 under "Prog.Motor" gives folder "Prog.Motor.Vals" with
			// children "Prog.Motor.Vals[0]" to "Prog.Motor.Vals[2]".
			if (!buildingArray && clDataType.isArray()) {
				int arrayDimension = clDataType.getArrayDimension();
				String elementTagName = clDataType.getMemberName();
				String elementTagPath = String.format("%s.%s", tagPath, elementTagName);
				FolderNode arrayNode = new FolderNode(elementTagPath, clDataType.getMemberName(), clDataType.getMemberName(), "");
				parentNode.addChild(arrayNode);

				for (int ndx = 0; ndx < arrayDimension; ndx++) {
					// tagPath is passed on unchanged; each element adds the member name and index
					// itself.
					createBrowseTagChildNodes(arrayNode, clDataType, elementTagName, tagPath, true, ndx, tagManager);
				}
			} else if (trueCLDataType.hasMembers()) {
				String thisMemberName;
				String thisTagPath;
				AbstractBrowseNode thisParentNode;

				// Element folders take the indexed member name as their name, such as "Vals[2]".
				if (buildingArray) {
					thisMemberName = String.format("%s.%s[%d]", memberName, clDataType.getMemberName(), arrayIndex);
					thisTagPath = String.format("%s.%s[%d]", tagPath, clDataType.getMemberName(), arrayIndex);
					thisParentNode = new FolderNode(thisTagPath, String.format("%s[%d]", clDataType.getMemberName(), arrayIndex), String.format("%s[%d]", clDataType.getMemberName(), arrayIndex), "");
				} else if (trueCLDataType.isBoolArray()) {
					thisMemberName = String.format("%s.%s", memberName, clDataType.getMemberName());
					String thisFolderPath = String.format("%s.%s", tagPath, clDataType.getMemberName());
					thisTagPath = tagPath;
					thisParentNode = new FolderNode(thisFolderPath, clDataType.getMemberName(), clDataType.getMemberName(), "");
				} else {
					thisMemberName = String.format("%s.%s", memberName, clDataType.getMemberName());
					thisTagPath = String.format("%s.%s", tagPath, clDataType.getMemberName());
					thisParentNode = new FolderNode(thisTagPath, clDataType.getMemberName(), clDataType.getMemberName(),
					                                "");
				}

				parentNode.addChild(thisParentNode);

				for (ABControlLogixDataType childCLDataType : trueCLDataType.getMembers()) {
					// Structured array members are expanded element by element straight under this
					// folder, without their own array folder; other arrays take the array-folder
					// branch above.
					if (childCLDataType.isArray() && childCLDataType.isStructured()) {
						int arrayDimension = childCLDataType.getArrayDimension();

						for (int ndx = 0; ndx < arrayDimension; ndx++) {
							createBrowseTagChildNodes(thisParentNode, childCLDataType, thisMemberName, thisTagPath, true, ndx, tagManager);
						}
					} else {
						createBrowseTagChildNodes(thisParentNode, childCLDataType, thisMemberName, thisTagPath, false, 0, tagManager);
					}
				}
			} else {
				String memberNodePath;
				String memberBrowseName;

				// A leaf inside an array expansion gets the index, such as "Prog.Motor.Vals[1]";
				// outside one it is just "Prog.Motor.Vals".
				if (buildingArray) {
					memberNodePath = String.format("%s.%s[%d]", tagPath, clDataType.getMemberName(), arrayIndex);
					memberBrowseName = String.format("%s[%d]", clDataType.getMemberName(), arrayIndex);
				} else {
					memberNodePath = String.format("%s.%s", tagPath, clDataType.getMemberName());
					memberBrowseName = String.format("%s", clDataType.getMemberName());
				}

				// An empty member name adds no node.
				if (!memberBrowseName.equals("")) {
					DataVariableNode dataNode = new DataVariableNode(memberNodePath, memberBrowseName, memberBrowseName, "", new DataValue(1083310080L), clDataType.getDataType());
					parentNode.addChild(dataNode);
				}
			}
		}
	}

	/**
	 * With no starting address the full node list is returned as it is, not copied. Otherwise only
	 * the direct children of the matching node are returned, and an unknown address gives an empty
	 * list.
	 */
	public static List<BrowseNode> filterBrowseResult(BrowseOperation browseOperation, List<BrowseNode> nodes, Map<String, BrowseNode> browseMap) {
		List<BrowseNode> newNodes = Collections.synchronizedList(new ArrayList<BrowseNode>());

		String startingAddress = browseOperation.getStartingAddress();
		// A null starting address is treated like an empty one.
		startingAddress = startingAddress == null ? "" : startingAddress;

		if (startingAddress.equals("")) {
			newNodes = nodes;
		} else {
			BrowseNode startNode = lookupBrowseNode(startingAddress, browseMap);

			if (startNode != null) {
				addNodes(newNodes, startNode);
			}
		}

		return newNodes;
	}

	/**
	 * Copies direct children only; deeper levels are reached by browsing again from a child's
	 * address.
	 */
	private static void addNodes(List<BrowseNode> newNodes, BrowseNode node) {
		for (Iterator<BrowseNode> it = node.getChildren(); it.hasNext(); ) {
			BrowseNode child = it.next();
			newNodes.add(child);
		}
	}

	/**
	 * Clears the map first, then indexes every node at every depth by address; when two nodes
	 * share an address, the one visited later replaces the first.
	 */
	public static void createBrowseMap(List<BrowseNode> browseNodes, Map<String, BrowseNode> browseMap) {
		browseMap.clear();

		if (browseNodes != null) {
			for (BrowseNode node : browseNodes) {
				createBrowseMap(node, browseMap);
			}
		}
	}

	private static void createBrowseMap(BrowseNode browseNode, Map<String, BrowseNode> browseMap) {
		// The node is stored before its children, so a child with the same address replaces it.
		browseMap.put(browseNode.getAddress(), browseNode);

		for (Iterator<BrowseNode> it = browseNode.getChildren(); it.hasNext(); ) {
			BrowseNode child = it.next();
			createBrowseMap(child, browseMap);
		}
	}

	/**
	 * Looks up a node by address, treating a last segment that starts with a digit as a bit of a
	 * variable. For "Tag.Counter.5" it looks up "Tag.Counter"; if that is a variable it returns a
	 * new boolean node "Tag.Counter.5" named "5", and otherwise it returns the node found for
	 * "Tag.Counter". A null map gives null.
	 */
	public static BrowseNode lookupBrowseNode(String tagName, Map<String, BrowseNode> browseMap) {
		BrowseNode node = null;

		if (browseMap != null) {
			// With no dot, lastIndexOf gives -1 and ndx 0, so the plain lookup below is used; a
			// trailing dot gives ndx equal to the length and also falls through to it.
			int ndx = tagName.lastIndexOf('.') + 1;

			if (ndx > 0 && ndx < tagName.length() && tagName.charAt(ndx) >= '0' && tagName.charAt(ndx) <= '9') {
				node = browseMap.get(tagName.substring(0, ndx - 1));

				String memberName = tagName.substring(ndx);
				if (node != null && node.getBrowseNodeType() == BrowseNodeType.Variable) {
					// Built fresh on every call and never stored in the map.
					return new DataVariableNode(tagName, memberName, memberName, "", new DataValue(1083310080L), OpcUaDataType.Boolean);
				}
			} else {
				// Names whose last segment does not start with a digit, such as "Tag[0].x", are
				// looked up as they stand.
				node = browseMap.get(tagName);
			}
		}

		return node;
	}

	@Override
	public RequestPriority getPriority() {
		return priority;
	}

	@Override
	public String toString() {
		return String.format("[%s]", getClass().getSimpleName());
	}
}
