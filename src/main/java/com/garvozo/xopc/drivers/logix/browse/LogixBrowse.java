/*
 * Reads the controller's tag and type catalogue over CIP and keeps it in three concurrent maps:
 * global symbols, per-program symbols and templates keyed by instance id. browse() reads the
 * browse hash before and after browse0() and publishes the results only when the two reads match,
 * so a catalogue that changed mid-browse is never committed. browse0() lists symbols first,
 * nesting into each program scope it finds, then reads the template of every structured type and,
 * level by level, of the structured members inside those templates. A one-permit semaphore makes
 * the symbol-list and template requests wait for one another. The maps accumulate across calls and
 * are never cleared.
 */
package com.garvozo.xopc.drivers.logix.browse;

import com.digitalpetri.enip.cip.CipClient;
import com.digitalpetri.enip.cip.CipResponseException;
import com.digitalpetri.enip.cip.epath.EPath;
import com.digitalpetri.enip.cip.epath.LogicalSegment;
import com.digitalpetri.enip.cip.services.GetAttributeListService;
import com.digitalpetri.enip.cip.structs.AttributeResponse;
import com.digitalpetri.enip.logix.services.GetSymbolInstanceAttributeListService;
import com.digitalpetri.enip.logix.services.ReadTemplateService;
import com.digitalpetri.enip.logix.structs.SymbolInstance;
import com.digitalpetri.enip.logix.structs.TemplateAttributes;
import com.digitalpetri.enip.logix.structs.TemplateInstance;
import com.digitalpetri.enip.logix.structs.TemplateMember;
import com.google.common.collect.Maps;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.xopc.drivers.logix.util.AsyncSemaphore;

import io.netty.util.ReferenceCountUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

public class LogixBrowse {

    /**
     * Passed to every invokeUnconnected call as its retry count.
     */
    private static final int MAX_RETRIES = 3;

    /**
     * Symbols whose getProgram() is empty, keyed by symbol name; filled only by createSymbolMaps.
     */
    private final Map<String, SymbolInstance> globalSymbols = Maps.newConcurrentMap();
    /**
     * Outer key is the symbol's program value, inner key the symbol name; inner maps are created
     * on first use.
     */
    private final Map<String, Map<String, SymbolInstance>> programSymbols = Maps.newConcurrentMap();
    /**
     * Keyed by TemplateInstance.getInstanceId(); browseTemplates also checks these keys to skip
     * types it has already read.
     */
    private final Map<Integer, TemplateInstance> templates = Maps.newConcurrentMap();

    /**
     * Stays null until a browse whose two hash reads are equal; it is then set to the second read.
     */
    private final AtomicReference<LogixBrowseHash> browseHash = new AtomicReference<>();

    /**
     * With a single permit, a symbol-list or template request waits until the one before it has
     * released its permit.
     */
    private final AsyncSemaphore semaphore = new AsyncSemaphore(1);

    private final CipClient client;

    private final LoggerEx logger;

    public LogixBrowse(CipClient client, LoggerEx logger) {
        this.client = client;
        this.logger = logger;
    }

    /**
     * Returns the live map, not a copy, so later browses on this instance change what callers see.
     */
    public Map<String, SymbolInstance> getGlobalSymbols() {
        return globalSymbols;
    }

    public Map<String, Map<String, SymbolInstance>> getProgramSymbols() {
        return programSymbols;
    }

    public Map<Integer, TemplateInstance> getTemplates() {
        return templates;
    }

    /**
     * Null until browse() has completed successfully at least once.
     */
    public LogixBrowseHash getBrowseHash() {
        return browseHash.get();
    }

    /**
     * Brackets the browse with two hash reads. Example: the first read gives H1, the controller
     * changes during browse0() so the second read gives H2, the hashes differ, and the whole
     * sequence restarts and reads H2 first. Templates read during a rejected attempt stay in the
     * map, but symbols are only committed on a match.
     */
    public CompletableFuture<LogixBrowse> browse() {
        CompletableFuture<LogixBrowse> future = new CompletableFuture<>();

        // The value is null exactly when the read failed, so a null check picks the error branch.
        readBrowseHash().whenComplete((firstHash, firstError) -> {
            if (firstHash != null) {
                browse0().whenComplete((symbols, symbolsError) -> {
                    if (symbols != null) {
                        readBrowseHash().whenComplete((secondHash, secondError) -> {
                            if (secondHash != null) {
                                if (firstHash.equals(secondHash)) {
                                    // The maps are filled before the hash is set and the future
                                    // completes, so a caller that sees completion also sees the
                                    // populated maps.
                                    createSymbolMaps(symbols);
                                    browseHash.set(secondHash);
                                    future.complete(this);
                                } else {
                                    // Browse hash changed, try again...
                                    browse().whenComplete((browse, browseError) -> {
                                        // A retry has no count; this repeats for as long as the
                                        // two reads keep differing.
                                        if (browse != null) {
                                            future.complete(browse);
                                        } else {
                                            future.completeExceptionally(browseError);
                                        }
                                    });
                                }
                            } else {
                                future.completeExceptionally(secondError);
                            }
                        });
                    } else {
                        future.completeExceptionally(symbolsError);
                    }
                });
            } else {
                future.completeExceptionally(firstError);
            }
        });

        return future;
    }

    /**
     * Places each symbol by its program. A repeated name within the same scope replaces the
     * earlier entry.
     */
    private void createSymbolMaps(List<SymbolInstance> symbols) {
        for (SymbolInstance symbol : symbols) {
            final String program = symbol.getProgram().orElse(null);

            if (program != null) {
                Map<String, SymbolInstance> map =
                    programSymbols.computeIfAbsent(program, s -> Maps.newConcurrentMap());

                map.put(symbol.getName(), symbol);
            } else {
                globalSymbols.put(symbol.getName(), symbol);
            }
        }
    }

    /**
     * Collects every symbol, then reads templates for the structured ones; the elapsed times only
     * feed the debug logs.
     */
    private CompletableFuture<List<SymbolInstance>> browse0() {
        CompletableFuture<List<SymbolInstance>> future = new CompletableFuture<>();

        final long symbolsStart = System.nanoTime();
        // Synchronized because the nested browseSymbols callbacks can add to it from whichever
        // thread completes their requests.
        final List<SymbolInstance> symbols = Collections.synchronizedList(new ArrayList<>());

        browseSymbols(symbols, Optional.empty()).whenComplete((ignored, error) -> {
            if (error != null) {
                future.completeExceptionally(error);
            } else {
                long symbolsFinished = System.nanoTime();
                long symbolsDelta = TimeUnit.MILLISECONDS.convert(
                    symbolsFinished - symbolsStart, TimeUnit.NANOSECONDS
                );

                logger.debugf("Browsed %s symbols in %sms.", symbols.size(), symbolsDelta);

                // Duplicates are left in here; browseTemplates removes them with distinct().
                List<Integer> symbolTypes = symbols.stream()
                    .filter(s -> isStructured(s.getType()))
                    .map(SymbolInstance::getType)
                    .collect(Collectors.toList());

                final long templatesStart = System.nanoTime();
                // Passes the shared field, so the recursive template reads fill this instance's
                // map directly.
                browseTemplates(symbolTypes, templates).whenComplete((ignored2, templatesError) -> {
                    long templatesFinished = System.nanoTime();
                    long templatesDelta = TimeUnit.MILLISECONDS.convert(
                        templatesFinished - templatesStart, TimeUnit.NANOSECONDS
                    );

                    // This counts the whole map, including templates left from earlier browses.
                    logger.debugf("Browsed %s templates in %sms.", templates.size(), templatesDelta);

                    if (templatesError != null) {
                        future.completeExceptionally(templatesError);
                    } else {
                        future.complete(symbols);
                    }
                });
            }
        });

        return future;
    }

    /**
     * An empty program asks for controller scope with a null argument. Every returned symbol whose
     * name starts with "Program:" starts a nested browse that uses that name as the scope.
     * Example: controller scope returns Tag1 and Program:Main, so both are added and Program:Main
     * is browsed next. Only a TimeoutException fails the result; any other error is logged and the
     * scope counts as empty, so one unreadable program does not fail the rest.
     */
    public CompletableFuture<Void> browseSymbols(List<SymbolInstance> symbols, Optional<String> program) {
        logger.debugf("Browsing symbols in %s", program.orElse("Controller:Global"));

        final GetSymbolInstanceAttributeListService service = program
            .map(GetSymbolInstanceAttributeListService::new)
            .orElseGet(() -> new GetSymbolInstanceAttributeListService(null));

        final CompletableFuture<Void> future = new CompletableFuture<>();

        semaphore.acquire().whenComplete((permit, permitError) -> {
            if (permit != null) {
                client.invokeUnconnected(service, MAX_RETRIES).whenComplete((browsedSymbols, browseError) -> {
                    if (browsedSymbols != null) {
                        logger.tracef("Browsed %s symbols in %s", browsedSymbols.size(), program.orElse("Controller:Global"));

                        symbols.addAll(browsedSymbols);

                        // These nested calls start before this permit is released below, so each
                        // of them waits for its own permit.
                        CompletableFuture<Void>[] futures = browsedSymbols.stream()
                            .filter(symbol -> symbol.getName().startsWith("Program:"))
                            .map(symbol -> browseSymbols(symbols, Optional.of(symbol.getName())))
                            .toArray(CompletableFuture[]::new);

                        // With no program scopes there is nothing to wait for, and allOf is
                        // skipped.
                        if (futures.length > 0) {
                            CompletableFuture.allOf(futures).whenComplete((v, allOfError) -> {
                                if (allOfError != null) {
                                    future.completeExceptionally(allOfError);
                                } else {
                                    future.complete(v);
                                }
                            });
                        } else {
                            future.complete(null);
                        }
                    } else {
                        logger.warnf("Error browsing symbols in %s", program.orElse("Controller:Global"), browseError);

                        // Any other failure completes normally with nothing added for this scope.
                        if (browseError instanceof TimeoutException) {
                            future.completeExceptionally(browseError);
                        } else {
                            future.complete(null);
                        }
                    }

                    // Runs on both the success and the error path, after this request's future is
                    // settled.
                    permit.release();
                });
            } else {
                future.completeExceptionally(permitError);
            }
        });

        return future;
    }

    /**
     * Reads the templates for one level of types, stores them, and then recurses on their
     * structured members. The recursion ends when a level yields no type that is not already in
     * the map, because an empty list completes at once. A failed template is logged and turned
     * into null, so it drops out without failing its siblings.
     */
    private CompletableFuture<Void> browseTemplates(
        List<Integer> symbolTypes,
        Map<Integer, TemplateInstance> templates) {

        final CompletableFuture<Void> future = new CompletableFuture<>();

        final List<CompletableFuture<TemplateInstance>> futures = symbolTypes.stream()
            .distinct()
            .filter(id -> !templates.containsKey(id))
            .map(id -> browseTemplate(id).exceptionally(ex -> {
                // Logs the low 12 bits, which is the instance id browseTemplate requests.
                logger.warnf("Error browsing template instanceId=%s", id & 0xFFF, ex);

                return null;
            }))
            .collect(Collectors.toList());

        // Base case of the recursion: no new types at this level.
        if (futures.isEmpty()) {
            future.complete(null);
            return future;
        }

        // Each future already maps its error to null, so a failed template appears here as a null
        // entry instead of failing the sequence.
        sequence(futures).whenComplete((templateList, sequenceError) -> {
            if (templateList != null) {
                List<TemplateMember> members = templateList.stream()
                    .filter(Objects::nonNull)
                    .flatMap(template -> {
                        // Stored as a side effect of the stream, before the member types are
                        // collected.
                        templates.put(template.getInstanceId(), template);

                        return template.getMembers().stream();
                    })
                    .collect(Collectors.toList());

                final List<Integer> memberSymbolTypes = members.stream()
                    .filter(m -> isStructured(m.getSymbolType()))
                    .map(TemplateMember::getSymbolType)
                    .collect(Collectors.toList());

                // Example: if a structure holds a member of another structured type, that type's
                // template is read at the next level. A type already stored at an earlier level is
                // filtered out, so a structure that contains its own type does not loop.
                browseTemplates(memberSymbolTypes, templates).whenComplete((v, recursiveError) -> {
                    if (recursiveError != null) {
                        future.completeExceptionally(recursiveError);
                    } else {
                        future.complete(v);
                    }
                });
            } else {
                future.completeExceptionally(sequenceError);
            }
        });

        return future;
    }

    /**
     * Masks the low 12 bits into the instance id but passes the full symbolType on to
     * ReadTemplateService. Example: 0x8FCE gives instance 0xFCE. The attribute read and the
     * template read both run under one permit.
     */
    private CompletableFuture<TemplateInstance> browseTemplate(int symbolType) {
        CompletableFuture<TemplateInstance> future = new CompletableFuture<>();

        final int instanceId = symbolType & 0xFFF;

        semaphore.acquire().whenComplete((permit, permitError) -> {
            if (permit != null) {
                logger.tracef("Browsing template instanceId=%s", instanceId);

                readTemplateAttributes(instanceId).whenComplete((attributes, attributesError) -> {
                    if (attributes != null) {
                        // Same class and instance path that readTemplateAttributes uses.
                        EPath.PaddedEPath requestPath = new EPath.PaddedEPath(
                            new LogicalSegment.ClassId(0x6C),
                            new LogicalSegment.InstanceId(instanceId)
                        );

                        ReadTemplateService service = new ReadTemplateService(
                            requestPath, attributes, symbolType
                        );

                        logger.tracef("Reading template instanceId=%s", instanceId);

                        client.invokeUnconnected(service, MAX_RETRIES).whenComplete((template, readError) -> {
                            if (template != null) {
                                future.complete(template);
                            } else {
                                future.completeExceptionally(readError);
                            }

                            // Release happens after the future is settled, on both success and
                            // error.
                            permit.release();
                        });
                    } else {
                        future.completeExceptionally(attributesError);
                        // The attribute read failed, so no template read follows and the permit is
                        // released here.
                        permit.release();
                    }
                });
            } else {
                future.completeExceptionally(permitError);
            }
        });

        return future;
    }

    /**
     * Reads attributes 1, 2, 4 and 5 and parses them in request order: two shorts, then two ints.
     * A parse error fails the future rather than escaping the callback.
     */
    private CompletableFuture<TemplateAttributes> readTemplateAttributes(int instanceId) {
        logger.tracef("Reading template attributes instanceId=%s", instanceId);

        CompletableFuture<TemplateAttributes> future = new CompletableFuture<>();

        EPath.PaddedEPath requestPath = new EPath.PaddedEPath(
            new LogicalSegment.ClassId(0x6C),
            new LogicalSegment.InstanceId(instanceId)
        );

        // The second array is the byte size of each attribute, paired by position with the first.
        GetAttributeListService service = new GetAttributeListService(
            requestPath,
            new int[]{1, 2, 4, 5}, new int[]{2, 2, 4, 4}
        );

        client.invokeUnconnected(service, MAX_RETRIES).whenComplete((responses, error) -> {
            if (responses != null) {
                try {
                    future.complete(new TemplateAttributes(
                        responses[0].getData().readShort(),
                        responses[1].getData().readShort(),
                        responses[2].getData().readInt(),
                        responses[3].getData().readInt()
                    ));
                } catch (Throwable e) {
                    future.completeExceptionally(e);
                } finally {
                    // Each response buffer is released whether the parse succeeded or threw.
                    for (AttributeResponse response : responses) {
                        ReferenceCountUtil.release(response.getData());
                    }
                }
            } else {
                future.completeExceptionally(error);
            }
        });

        return future;
    }

    /**
     * Reads attributes 1, 2, 3, 4 and 10 of class 0xAC instance 1 into a LogixBrowseHash,
     * releasing the buffers the same way as readTemplateAttributes.
     */
    private CompletableFuture<LogixBrowseHash> readBrowseHash() {
        final CompletableFuture<LogixBrowseHash> future = new CompletableFuture<>();

        GetAttributeListService service = new GetAttributeListService(
            new EPath.PaddedEPath(new LogicalSegment.ClassId(0xAC), new LogicalSegment.InstanceId(1)),
            new int[]{1, 2, 3, 4, 10},
            new int[]{2, 2, 4, 4, 4}
        );

        client.invokeUnconnected(service, MAX_RETRIES).whenComplete((responses, error) -> {
            if (responses != null) {
                try {
                    int attrValue1 = responses[0].getData().readShort();
                    int attrValue2 = responses[1].getData().readShort();
                    int attrValue3 = responses[2].getData().readInt();
                    int attrValue4 = responses[3].getData().readInt();
                    int attrValue10 = responses[4].getData().readInt();

                    future.complete(
                        new LogixBrowseHash(
                            attrValue1, attrValue2, attrValue3,
                            attrValue4, attrValue10
                        )
                    );
                } catch (Throwable e) {
                    future.completeExceptionally(e);
                } finally {
                    for (AttributeResponse response : responses) {
                        ReferenceCountUtil.release(response.getData());
                    }
                }
            } else {
                // Only a CIP error with general status 0x10 becomes the empty hash; every other
                // failure, CIP or not, fails the future.
                if (error instanceof CipResponseException) {
                    int status = ((CipResponseException) error).getGeneralStatus();

                    // General status 0x10: no browse hash available, treat as empty
                    if (status == 0x10) {
                        future.complete(LogixBrowseHash.EMPTY_BROWSE_HASH);
                    } else {
                        future.completeExceptionally(error);
                    }
                } else {
                    future.completeExceptionally(error);
                }
            }
        });

        return future;
    }

    /**
     * Tests bit 15 of the type word. Example: 0x8FCE gives 1, structured; 0x00C4 gives 0, not
     * structured.
     */
    private static boolean isStructured(int symbolType) {
        return ((symbolType >>> 15) & 0x1) == 1;
    }

    /**
     * Keeps the results in the input order. If any future fails, allOf fails and the mapping step
     * is skipped, so join is only called once every future has completed.
     */
    private static <T> CompletableFuture<List<T>> sequence(List<CompletableFuture<T>> futures) {
        // A raw array is used because Java cannot create an array of a generic type.
        CompletableFuture[] futureArray = futures.toArray(new CompletableFuture[futures.size()]);

        return CompletableFuture.allOf(futureArray)
            .thenApply(v -> futures.stream()
                .map(CompletableFuture::join)
                .collect(Collectors.toList())
            );
    }

}
