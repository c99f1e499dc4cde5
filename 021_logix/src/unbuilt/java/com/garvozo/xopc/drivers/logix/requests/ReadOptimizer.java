package com.garvozo.xopc.drivers.logix.requests;

import com.digitalpetri.enip.cip.epath.EPath;
import com.digitalpetri.enip.logix.structs.TemplateInstance;
import com.digitalpetri.enip.logix.structs.TemplateMember;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.xopc.drivers.logix.LogixDriver;
import com.garvozo.xopc.drivers.logix.browse.LogixBrowseState;
import com.garvozo.xopc.drivers.logix.tags.LogixAtomicTag;
import com.garvozo.xopc.drivers.logix.tags.LogixStructuredTag;
import com.garvozo.xopc.drivers.logix.tags.LogixTag;
import com.garvozo.xopc.drivers.logix.util.BinPacker;
import com.garvozo.xopc.drivers.logix.util.SymbolTypeUtil;

import io.netty.buffer.Unpooled;

import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class ReadOptimizer {

    private final LoggerEx logger;
    private final LogixDriver driver;
    private final int connectionSize;

    public ReadOptimizer(LogixDriver driver, int connectionSize) {
        this.driver = driver;
        this.connectionSize = connectionSize;

        this.logger = LoggerEx.newBuilder()
                .mdcContext("device-name", driver.getDriverContext().getDeviceName())
                .build(String.format("drivers.LogixDriver.%s", getClass().getSimpleName()));
    }

    /**
     * Takes a {@link List} of {@link LogixItem}s and consolidates them into one, or more, requests
     * depending on the tag map and the configured connection size.
     *
     * @param logixItems  a list of {@link LogixItem}s derived from the tag map for this driver.
     * @param browseState a {@link LogixBrowseState} instance captured during the browse phase of the
     *                    driver configuration.
     * @param rateNanos   the requested scan rate for these items in nanoseconds.
     * @return a {@link List} of {@link AbstractRequest} instances.
     */
    public List<AbstractRequest> optimize(List<LogixItem> logixItems, LogixBrowseState browseState, long rateNanos) {
        List<AbstractRequest> requests = Lists.newArrayList();
        ArrayListMultimap<LogixStructuredTag, LogixItem> structuredItems = ArrayListMultimap.create();
        Set<String> privilegeViolations = browseState.attr(LogixBrowseState.PRIVILEGE_VIOLATIONS).get();

        // findReadableStructures adds rejected roots to this set, so it gets a copy and the browse
        // state's privilege-violation set stays unchanged.
        findReadableStructures(browseState, logixItems, structuredItems, Sets.newHashSet(privilegeViolations));

        // Structured reads allow twice the request budget for the response. With connectionSize
        // 500, that is 442 request bytes and 884 response bytes.
        BinPacker<LogixStructuredTag> packer = new BinPacker<>(
                connectionSize - 58,
                (connectionSize - 58) * 2,
                this::requestWeight,
                this::responseWeight
        );

        List<List<LogixStructuredTag>> packed = packer.pack(Lists.newArrayList(structuredItems.keySet()));

        for (List<LogixStructuredTag> tags : packed) {
            // Empty bins are skipped so that no request is built without tags.
            if (tags.isEmpty()) continue;

            Map<LogixTag, List<LogixItem>> map = Maps.newConcurrentMap();

            for (LogixStructuredTag tag : tags) {
                List<LogixItem> items = Lists.newArrayList(structuredItems.get(tag));
                map.put(tag, items);
                logger.tracef("Structured items: %s -> %s", tag.getAddress(), items);
            }

            ReadStructuredTagsRequest request = new ReadStructuredTagsRequest(driver, browseState, map, rateNanos);
            requests.add(request);
        }

        //--- Pull out array/string items for optimized tag-array reads before regular individual items are packed ---
        ArrayListMultimap<LogixTag, LogixItem> arrayItems = ArrayListMultimap.create();
        Map<String, List<LogixItem>> itemsByParent = logixItems.stream()
            .collect(Collectors.groupingBy(it -> it.getTag().getParent().orElse("")));

        itemsByParent.forEach((parentAddress, parentItems) -> {
            browseState.tag(parentAddress).ifPresent(tag -> {
                boolean atomicOrString = tag instanceof LogixAtomicTag || isStringLikeTag(tag);
                // Only arrays of atomic or LEN/DATA string-like elements qualify, and only when
                // they have at most 65535 children.
                if (atomicOrString && tag.getDimensions().length > 0 && tag.getChildren().size() <= 65535) {
                    arrayItems.putAll(tag, parentItems);
                    // This changes the caller's list. Items moved to array reads are never packed
                    // into ReadTagsRequests below, so logixItems must be mutable.
                    logixItems.removeAll(parentItems);
                }
            });
        });

        arrayItems.asMap().forEach((arrayTag, arrayItemList) -> {
            logger.tracef("Array items: %s -> %s", arrayTag.getAddress(), arrayItemList);

            Map<LogixTag, List<LogixItem>> arrayMap = Maps.newHashMap();
            arrayMap.put(arrayTag, Lists.newArrayList(arrayItemList));

            ReadArrayTagsRequest arrayRequest = new ReadArrayTagsRequest(driver, arrayMap, rateNanos);
            requests.add(arrayRequest);

            logger.debugf("Added ReadArrayTagsRequest targeting %s for %s elements", arrayTag.getAddress(), arrayItemList.size());
        });

        //--- Now pack the leftovers ---

        BinPacker<LogixItem> itemPacker = new BinPacker<>(
                connectionSize - 58,
                connectionSize - 58,
                this::requestWeight,
                this::responseWeight
        );
        List<List<LogixItem>> packedItems = itemPacker.pack(logixItems);

        for (List<LogixItem> items : packedItems) {
            // Empty bins are skipped so that no ReadTagsRequest is created with no items.
            if (items.isEmpty()) continue;

            items.forEach(it -> logger.tracef("Individual item: %s", it.getAddress()));
            requests.add(new ReadTagsRequest(driver, items, rateNanos));
        }

        return requests;
    }

    /**
     * For the given {@link List} of {@link LogixItem}s, identify {@link LogixStructuredTag}s that are viable for complete
     * structure reads. Removes {@link LogixItem}s from the provided List that are associated with a viable
     * {@link LogixStructuredTag} and places them in the provided {@link ListMultimap} that associates
     * {@link LogixStructuredTag}s to their relevant {@link LogixItem}s.
     * <p>
     * Viability is determined by a few things:
     * <p>
     * <ul>
     * <li>1. is the tag reserved or hidden?</li>
     * <li>2. does the tag contain any reserved subtypes?</li>
     * <li>3. is the size of requested data at least 60% of the structure size?</li>
     * </ul>
     *
     * @param browseState      the {@link LogixBrowseState} for the given driver configuration.
     * @param logixItems       all items specified in the tag map for the driver configuration.
     * @param structuredItems  the map for directing removed items to be stored against their structured tag.
     * @param invalidatedPaths a collection of invalidated structured tag paths.
     */
    private void findReadableStructures(
        LogixBrowseState browseState,
        List<LogixItem> logixItems,
        ListMultimap<LogixStructuredTag, LogixItem> structuredItems,
        Set<String> invalidatedPaths
    ) {

        boolean keepLooking;
        // Each pass groups the remaining items under their shortest root that is not yet
        // invalidated. A rejected root is added to invalidatedPaths, and the next pass tries the
        // next longer prefix. The loop ends once a pass rejects nothing.
        do {
            keepLooking = false;

            ListMultimap<LogixStructuredTag, LogixItem> itemsByRoot = ArrayListMultimap.create();

            for (LogixItem item: logixItems) {
                String rootAddress = getValidRoot(item.getAddress(), invalidatedPaths).orElse("");
                LogixTag rootTag = browseState.tag(rootAddress).orElse(null);

                // Items whose root is missing from the browse state, or is not a structure, stay
                // in logixItems for array or individual reads.
                if (rootTag instanceof LogixStructuredTag) {
                    itemsByRoot.put((LogixStructuredTag) rootTag, item);
                }
            }

            for (LogixStructuredTag tag: itemsByRoot.keySet()) {
                logger.debugf("validating: %s", tag.getAddress());

                List<LogixItem> items = itemsByRoot.get(tag);
                TemplateInstance template = tag.getTemplate();

                if (!reserved(browseState, template) && validateSize(template, items)) {
                    logger.debugf("valid root: %s", tag.getAddress());

                    structuredItems.putAll(tag, items);
                    // This removes the items from the caller's list, so they are not considered
                    // again by later passes or by the array and individual packing in optimize.
                    logixItems.removeAll(items);
                } else {
                    logger.debugf("invalidated: %s", tag.getAddress());

                    invalidatedPaths.add(tag.getAddress());
                    keepLooking = true;
                }
            }
        } while (keepLooking);
    }

    /**
     * Given the tag path, determine the valid address of a struct root tag.
     *
     * @param address       the address of a tag.
     * @param invalidatedPaths  a set of invalidated structured tag paths.
     * @return an {@link Optional} containing the path of a struct root tag.
     */
    private Optional<String> getValidRoot(String address, Set<String> invalidatedPaths) {
        List<String> components = Arrays.asList(address.split("\\."));

        // An address made only of dots splits into an empty array.
        if (components.isEmpty()) {
            // Unreachable?
            return Optional.empty();
        } else if (components.size() == 1) {
            if (!invalidatedPaths.contains(address)) {
                return Optional.of(address);
            } else {
                return Optional.empty();
            }
        } else {
            // A program-scoped prefix is not a tag by itself, so the first candidate is the
            // program plus one member. "Program:P.a.b" tries "Program:P.a", then "Program:P.a.b".
            // A controller-scoped "a.b" tries "a", then "a.b".
            if (components.get(0).startsWith("Program:")) {
                String program = components.get(0);
                StringBuilder builder = new StringBuilder(program);

                for (int i = 1; i < components.size(); i++) {
                    String nextRoot = builder.append(".").append(components.get(i)).toString();

                    if (!invalidatedPaths.contains(nextRoot)) {
                        return Optional.of(nextRoot);
                    }
                }

                return Optional.empty();
            } else {
                StringBuilder builder = new StringBuilder();

                for (int i = 0; i < components.size(); i++) {
                    String component = components.get(i);

                    if (i == 0) {
                        builder.append(component);
                    } else {
                        builder.append(".").append(component);
                    }

                    String nextRoot = builder.toString();

                    if (!invalidatedPaths.contains(builder.toString())) {
                        return Optional.of(nextRoot);
                    }
                }

                return Optional.empty();
            }
        }
    }

    /**
     * A structure is rejected if its own template is reserved or any nested member type is
     * reserved.
     */
    private boolean reserved(LogixBrowseState browseState, TemplateInstance template) {
        return templateIsReserved(template) || anyMemberIsReserved(browseState, template);
    }

    private boolean templateIsReserved(TemplateInstance template) {
        boolean reserved = SymbolTypeUtil.reserved(template.getSymbolType());

        // The name checks need a first member, so a template without members is judged only by its
        // symbol type.
        if (!template.getMembers().isEmpty()) {
            String firstMemberName = template.getMembers().get(0).getName();
            reserved |= template.getName().startsWith("__")
                || firstMemberName.startsWith("__")
                || firstMemberName.contains(":");
        }

        return reserved;
    }

    private boolean anyMemberIsReserved(LogixBrowseState browseState, TemplateInstance template) {

        // This is a depth-first walk through nested structure templates. The root template is
        // checked again on the first pop. Nested templates that the browse state does not know are
        // skipped.
        Deque<TemplateInstance> stack = new LinkedList<>();
        stack.push(template);

        while (!stack.isEmpty()) {
            TemplateInstance t = stack.pop();

            if (templateIsReserved(t)) return true;

            for (TemplateMember member : t.getMembers()) {
                int type = member.getSymbolType();

                if (SymbolTypeUtil.isStructured(type)) {
                    int templateId = SymbolTypeUtil.templateId(type);

                    browseState.template(templateId).ifPresent(stack::push);
                } else if (SymbolTypeUtil.reserved(type)) {
                    return true;
                }
            }
        }

        return false;
    }

    private boolean validateSize(TemplateInstance template, Collection<LogixItem> items) {
        // Items whose type valueSize does not handle count as zero bytes here. That lowers the
        // ratio.
        double individualSum =
            items.stream().mapToInt(item -> {
                LogixTag tag = item.getTag();
                return valueSize(tag);
            }).sum();

        double templateSize = template.getAttributes().getStructureSize();

        // For example, an 88-byte structure with 56 requested bytes gives 0.64 and is read whole.
        // With 40 bytes it gives 0.45 and is rejected.
        return individualSum / templateSize >= 0.60;
    }

    /**
     * Returns the value's byte size for known atomic type codes, or the template's structure size
     * for structures. Any other type counts as 0.
     */
    private int valueSize(LogixTag tag) {
        if (tag instanceof LogixAtomicTag) {
            switch (tag.getTagType()) {
                case 193:
                case 194:
                case 198:
                    return 1;
                case 195:
                case 199:
                case 210:
                    return 2;
                case 196:
                case 200:
                case 202:
                case 211:
                    return 4;
                case 197:
                case 201:
                case 203:
                    return 8;
                default:
                    return 0; // unhandled size
            }
        } else if (tag instanceof LogixStructuredTag) {
            return ((LogixStructuredTag) tag).getTemplate().getAttributes().getStructureSize();
        } else {
            return 0; // we don't care, LogixStructuredTag and LogixAtomicTag are it
        }
    }

    private int requestWeight(LogixItem item) {
        return requestWeight(item.getTag());
    }

    private int requestWeight(LogixTag tag) {
        // Request: 2 bytes (Service/Path Size) + N (Path) + 2 bytes (Tag Count) + 2 bytes (Offset) + 4 bytes (Read Length)
        int pathSize = EPath.PaddedEPath.encode(tag.getTagPath(), Unpooled.buffer()).readableBytes();
        // For example, a 6-byte path gives 2 + 6 + 2 + 2 + 4 = 16 bytes.
        return 2 + pathSize + 2 + 2 + 4;
    }

    private int responseWeight(LogixItem item) {
        return responseWeight(item.getTag());
    }

    private int responseWeight(LogixTag tag) {
        // Response: 6 bytes (Reply Header) + N (data)
        // ...but value type indicator is 4 bytes for LogixStructureTags and 2 for LogixAtomicTags
        int typeIndicatorSize = tag instanceof LogixAtomicTag ? 2 : 4;
        // For example, a 4-byte atomic value gives 6 + 2 + 4 = 12 bytes.
        return 6 + typeIndicatorSize + valueSize(tag);
    }

    /**
     * Does this {@link LogixTag} represent a string-like structure, i.e. one with exactly the members LEN and DATA?
     *
     * @param tag the {@link LogixTag} instance to check.
     * @return {@code true} if this tag is a structure whose only members are LEN followed by DATA.
     */
    private boolean isStringLikeTag(LogixTag tag) {
      if (tag instanceof LogixStructuredTag) {
        LogixStructuredTag structuredTag = (LogixStructuredTag) tag;
        TemplateInstance template = structuredTag.getTemplate();
        return template.getMembers().size() == 2 &&
            template.getMembers().get(0).getName().equals("LEN") &&
            template.getMembers().get(1).getName().equals("DATA");
      } else return false;
    }
}
