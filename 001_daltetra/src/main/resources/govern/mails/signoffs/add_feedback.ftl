<#ftl output_format="HTML">
<#import "common.ftl" as c>
${("Feedback given on " + c.artifactName())?no_esc}
<p>${c.userName(userWhoDidAction!"")} gave feedback on <@c.signoffRef/> of <@c.artifactLink/><#if feedback??>: ${feedback.status}<#if feedback.group??> (as ${feedback.group})</#if></#if>.</p>
<#if (feedback.comment)?has_content>
<blockquote>${feedback.comment}</blockquote>
</#if>
<@c.footer/>
